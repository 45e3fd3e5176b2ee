/*
 * Reverses the newest step in MainActivity's History by applying the step's stored state and then
 * popping it. When the options panel is open, undo goes to that panel instead and the history is
 * left alone. Before an ungrouped undo, trailing steps are pruned: runs of geometry-only changes
 * on one object and exact duplicates collapse, so one undo reaches a real change. Grouped steps
 * are undone by recursion until the group's marker row is popped.
 */
package jalsaro.pixellab.undo;

import static jalsaro.pixellab.undo.History.HISTORY_DATA;
import static jalsaro.pixellab.undo.History.HISTORY_GEOMETRY_ONLY;
import static jalsaro.pixellab.undo.History.HISTORY_KEEP_GOING;
import static jalsaro.pixellab.undo.History.HISTORY_LAYOUT_ID;
import static jalsaro.pixellab.undo.History.HISTORY_REFERENCE;
import static jalsaro.pixellab.undo.History.HISTORY_TYPE;

import android.os.Bundle;
import android.widget.Toast;

import jalsaro.pixellab.MainActivity;
import jalsaro.pixellab.ShapeObject.ShapeComponent;
import jalsaro.pixellab.TextObject.TextComponent;
import jalsaro.pixellab.commonFuncs;
import jalsaro.pixellab.undo.History.ComponentType;

public class UndoOperation {

    private UndoOperation() {  }

    /**
     * The toast shows only when there is no history and the panel is closed; if the panel is open,
     * the panel branch still runs even with an empty history.
     */
    public static void undo(MainActivity act)
    {
        if (!act.history.hasHistory() && !act.isOptionExpandOpen()) {
            Toast.makeText(act.getApplicationContext(), "No undo left", Toast.LENGTH_SHORT).show();
            return;
        }

        // Read before anything is popped, because it decides whether the step about to be undone
        // belongs to a group and so whether to recurse afterwards.
        boolean keepGoing = act.history.hasHistory() && act.history.getLast().getBoolean(HISTORY_KEEP_GOING);

        try {

            // The panel takes priority and the method returns early, so the history entry and
            // keepGoing go unused on this path.
            if (act.isOptionExpandOpen()) {
                if (act.drawingPanel.isDrawing())
                    act.drawingPanel.undo();
                else
                    act.optionExpandCancelAction();
                return;
            }

            // Pruning is skipped inside a group, so grouped rows are never merged or dropped ahead
            // of their turn.
            if (!keepGoing)
            {
                forgetUnnecessaryHistory(act.history);
                forgetDuplicateHistory(act.history);
            }

            Bundle row = act.history.getLast();
            if (row != null) {
                // Marker rows from startGrouping carry no type, so t is null and nothing is
                // applied before the marker is popped.
                HistoryType t = (HistoryType) row.getSerializable(HISTORY_TYPE);
                if (t != null) {
                    String ref = row.getString(HISTORY_REFERENCE);
                    Bundle data = row.getBundle(HISTORY_DATA);
                    if (getComponentType(t) == ComponentType.bg) {
                        act.recreatePreviewBg(data);
                        act.updateBackground(true);
                    }
                    else if (getComponentType(t) == ComponentType.text) {
                        TextComponent obj = act.textContain.getTextByRef(ref);
                        // Undoing a creation removes the object, but only if it still exists.
                        if (t == HistoryType.text_create) {
                            if (null != obj) {
                                act.textContain.undoCreateText(ref);
                            }
                        } else if (t == HistoryType.text_delete) {
                            // Undoing a deletion re-adds the object from its saved data at the
                            // stored layer index.
                            if (null != data) {
                                int layoutId = row.getInt(HISTORY_LAYOUT_ID);
                                act.textContain.undoDeleteText(data, layoutId, ref);
                            }
                        } else if (t == HistoryType.text_action) {
                            // Restores the stored state; this is skipped if the object no longer
                            // exists.
                            if (null != obj && null != data)
                                obj.applyBundle(data, false);
                        }
                    }
                    else if (getComponentType(t) == ComponentType.shape) {
                        ShapeComponent obj = act.textContain.getShapeByRef(ref);
                        if (t == HistoryType.shape_create) {
                            if (null != obj)
                                act.textContain.undoCreateShape(ref);
                        } else if (t == HistoryType.shape_delete) {
                            if (null != data) {
                                int layoutId = row.getInt(HISTORY_LAYOUT_ID);
                                act.textContain.undoDeleteShape(data, layoutId, ref);
                            }
                        } else if (t == HistoryType.shape_action) {
                            if (null != obj && null != data)
                                obj.applyBundle(data, false);
                        }
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        // Runs even when the apply step threw, so a failing step is dropped instead of blocking
        // later undos.
        act.history.undoneLast();

        // A grouped step recurses until the unflagged marker row is undone.
        if (keepGoing)
            undo(act);
    }


    /**
     * Repeatedly drops the newest text or shape action while commonFuncs.equalBundles finds it
     * equal to the step below. For example, three identical rows on top collapse to one. Stops
     * when one entry is left.
     */
    private static void forgetDuplicateHistory(History h)
    {
        if (h.getCount() < 2)
            return;

        boolean clean = false;
        while (!clean && h.getCount() > 1) {
            clean = true;
            Bundle l = h.getLast();
            HistoryType t = (HistoryType) l.getSerializable(HISTORY_TYPE);
            boolean supportedType = t != null && (t == HistoryType.text_action || t == HistoryType.shape_action);
            if (supportedType) {
                Bundle p = h.getBeforeLast();
                HistoryType pt = (HistoryType) p.getSerializable(HISTORY_TYPE);
                if (pt == t) {
                    if (commonFuncs.equalBundles(l, p)) {
                        clean = false;
                        h.undoneLast();
                    }
                }
            }
        }

    }

    /**
     * Drops the newest geometry-only action while the step below is a geometry-only, ungrouped
     * step of the same type and reference. The counter allows at most 11 passes, so at most 11
     * rows go per call. For example, five stacked geometry steps on one text collapse to the
     * oldest, which undo then applies.
     */
    private static void forgetUnnecessaryHistory(History h)
    {
        if (h.getCount() < 2)
            return;

        boolean clean = false;
        int c = 0;
        while (!clean && c <= 10 && h.getCount() > 1) {
            c++;
            clean = true;
            Bundle l = h.getLast();
            String ref = l.getString(HISTORY_REFERENCE);
            HistoryType t = (HistoryType) l.getSerializable(HISTORY_TYPE);
            boolean supportedType = ref != null && t != null && l.getBoolean(HISTORY_GEOMETRY_ONLY)
                    && (t == HistoryType.shape_action || t == HistoryType.text_action);
            if (supportedType) {
                Bundle p = h.getBeforeLast();
                // A grouped step is left alone, so a group is never split across undos.
                if (p.getBoolean(HISTORY_GEOMETRY_ONLY) && !p.getBoolean(HISTORY_KEEP_GOING)) {
                    String ref2 = p.getString(HISTORY_REFERENCE);
                    HistoryType t2 = (HistoryType) p.getSerializable(HISTORY_TYPE);
                    if (ref.equals(ref2) && t.equals(t2)) {
                        clean = false;
                        h.undoneLast();
                    }
                }
            }
        }

    }

    /**
     * Maps a step type to its target kind. All seven HistoryType values are covered, so
     * unspecified is never returned for a non-null type.
     */
    private static ComponentType getComponentType(HistoryType type)
    {
        ComponentType main = ComponentType.unspecified;
        switch (type) {
            case text_action:
            case text_delete:
            case text_create:
                main = ComponentType.text;
                break;
            case shape_action:
            case shape_delete:
            case shape_create:
                main = ComponentType.shape;
                break;
            case bg_action:
                main = ComponentType.bg;
                break;
        }
        return main;
    }

}
