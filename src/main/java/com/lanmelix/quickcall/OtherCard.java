/*
 * Finds a SIM other than a given subscription id. It collects ids from Sims.list, takes the first
 * one that differs, and resolves it through Sims.find, returning null when no other id exists.
 */
package com.lanmelix.quickcall;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class OtherCard {
    private OtherCard() {
    }
    static Sims.Card of(Context context, int otherThan) {
        List<Integer> ids = new ArrayList<>();
        for (Sims.Card sim : Sims.list(context)) {
            ids.add(sim.subscriptionId);
        }
        int id = id(ids, otherThan);
        return id == -1 ? null : Sims.find(context, id);
    }
    /**
     * Первая карта не равная otherThan. -1, если кроме неё ничего нет.
     */
    static int id(List<Integer> ids, int otherThan) {

        // The first id in list order wins; null entries are skipped. For example, ids [3, 5] with
        // otherThan 3 give 5, and [3] gives -1.
        for (Integer id : ids) {
            // id is unboxed here, so the check compares values, not Integer objects.
            if (id != null && id != otherThan) {
                return id;
            }
        }
        return -1;
    }

}
