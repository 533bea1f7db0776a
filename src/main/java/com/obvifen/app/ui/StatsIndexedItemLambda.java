/*
 * Draws one lazy-list entry per index by taking that row from the held list and passing it to
 * LogRow, letting the Composer skip the work when neither the item scope nor the index has
 * changed.
 */
package com.obvifen.app.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.obvifen.app.api.QueryLogRow;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/** [StatsScreen.kt] Item content for the indexed log items: draws a LogRow for each row. */
final class StatsIndexedItemLambda implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Each element is cast to QueryLogRow when drawn.
     */
    private final List<?> items;

    StatsIndexedItemLambda(List<?> items) {
        this.items = items;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        content(scope, index, composer, changed);
        return Unit.INSTANCE;
    }

    private void content(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C214@10657L26:LazyDsl.kt#428nma");
        int dirty;
        // If the caller has not reported the scope's state, ask the composer: 4 means changed, 2
        // unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Same for the index with 32 or 16; changed=0, new scope, same index gives dirty 20.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // A masked value of 146 means no rerun is needed, so the composer may skip.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1091073711, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            QueryLogRow log = (QueryLogRow) items.get(index);
            // Must be closed by the endReplaceGroup after LogRow to keep groups balanced.
            composer.startReplaceGroup(1497305902);
            ComposerKt.sourceInformation(composer, "C*89@3522L11:StatsScreen.kt#jhn87k");
            StatsScreenKt.LogRow(log, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
