/*
 * Keeps an in-memory stack of undo steps, each an Android Bundle keyed by the HISTORY_* names and
 * capped at 150 entries, with the oldest dropped first. Callers push steps through addAction,
 * addObjectCreation or addObjectDeletion, and all three end in addStep. startGrouping and
 * endGrouping bracket steps that one undo should reverse together. Each add or remove ends in
 * countChanged, which tells the listener and renews currentHash so shouldAutoSave can spot unsaved
 * edits. saveToBundle and fromBundle move the stack into and out of a Bundle keyed by position.
 */
package jalsaro.pixellab.undo;

import android.os.Bundle;

import jalsaro.pixellab.commonFuncs;

import java.util.ArrayList;
import java.util.List;

public class History {

    public static final String HISTORY_DATA = "histData";
    public static final String HISTORY_REFERENCE = "histRef";
    public static final String HISTORY_TYPE = "histType";
    public static final String HISTORY_GEOMETRY_ONLY = "histGeo";
    public static final String HISTORY_KEEP_GOING = "histKeepGoing";
    public static final String HISTORY_LAYOUT_ID = "histLayId";
    /**
     * When a 151st step is added, addStep drops index 0, so the list stays at 150.
     */
    private static final int HISTORY_LIMIT = 150;

    private List<Bundle> history = new ArrayList<>();
    /**
     * While true, addStep tags each new step with HISTORY_KEEP_GOING, so undo keeps popping until
     * it reaches the marker row that startGrouping pushed.
     */
    private boolean groupingOn = false;
    private OnHistoryListener listener;
    /**
     * Rebuilt on every count change and compared with lastSavedHash, which autoSaveDone sets, to
     * decide whether an autosave is needed.
     */
    private String currentHash = null;
    private String lastSavedHash = null;

    public History(OnHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the newest step, or null when the stack is empty.
     */
    public Bundle getLast()
    {
        if (history.size() <= 0)
            return null;
        return history.get(history.size() - 1);
    }

    /**
     * Returns the step under the newest one, or null when there are fewer than two.
     */
    public Bundle getBeforeLast()
    {
        if (history.size() <= 1)
            return null;
        return history.get(history.size() - 2);
    }

    /**
     * Pops the newest step without applying it; UndoOperation applies the step first and then
     * calls this. Does nothing when the stack is empty.
     */
    public void undoneLast()
    {
        if (history.size() <= 0)
            return;
        history.remove(history.size() - 1);
        countChanged();
    }

    public boolean hasHistory() {
        return history.size() > 0;
    }
    public int getCount() {
        return history.size();
    }

    /**
     * Example: startGrouping followed by two addAction calls gives [marker, A, B], with A and B
     * flagged keep-going. One undo pops B, then A, then the marker whose flag is false, and stops
     * there.
     */
    public void startGrouping()
    {
        groupingOn = true;
        // marker step that stops a grouped undo
        Bundle row = new Bundle(1);
        row.putBoolean(HISTORY_KEEP_GOING, false);
        history.add(row);
    }

    /**
     * Only stops the tagging and adds no closing row, so the marker alone bounds the group.
     */
    public void endGrouping()
    {
        groupingOn = false;
    }

    /**
     * True when nothing has been saved yet or the stack has changed since the last autoSaveDone.
     */
    public boolean shouldAutoSave() {
        return currentHash == null || lastSavedHash == null || !currentHash.equals(lastSavedHash);
    }

    public void autoSaveDone() {
        lastSavedHash = currentHash;
    }

    public void addAction(Bundle data, HistoryType type, String ref)
    {
        Bundle step = createAction(data, type, ref);
        addStep(step);
    }

    /**
     * Builds an action row that holds the state bundle, its type and the object reference. A true
     * "8PDnq" flag in data marks the row as geometry-only, which lets UndoOperation merge runs of
     * such rows.
     */
    private static Bundle createAction(Bundle data, HistoryType type, String ref)
    {
        Bundle row = new Bundle();
        row.putBundle(HISTORY_DATA, data);
        if (data.getBoolean("8PDnq"))
            row.putBoolean(HISTORY_GEOMETRY_ONLY, true);
        row.putSerializable(HISTORY_TYPE, type);
        row.putString(HISTORY_REFERENCE, ref);
        return row;
    }

    /**
     * Only text and shape creations are recorded; other component types are ignored. The row
     * carries no data, because undo only removes the object by its reference.
     */
    public void addObjectCreation(String id, ComponentType type)
    {
        if (type == ComponentType.text || type == ComponentType.shape) {
            Bundle step = new Bundle();
            step.putString(HISTORY_REFERENCE, id);
            step.putSerializable(HISTORY_TYPE, (type == ComponentType.text) ? HistoryType.text_create : HistoryType.shape_create);
            addStep(step);
        }
    }

    /**
     * Keeps the deleted object's data and layer index, so undo can re-add the object on the same
     * layer.
     */
    public void addObjectDeletion(Bundle data, int layerIndex, String id, ComponentType type)
    {
        if (type == ComponentType.text || type == ComponentType.shape) {
            Bundle step = new Bundle();
            step.putString(HISTORY_REFERENCE, id);
            step.putBundle(HISTORY_DATA, data);
            step.putSerializable(HISTORY_TYPE, (type == ComponentType.text) ? HistoryType.text_delete : HistoryType.shape_delete);
            step.putInt(HISTORY_LAYOUT_ID, layerIndex);
            addStep(step);
        }
    }

    private void addStep(Bundle step)
    {
        if (groupingOn)
            step.putBoolean(HISTORY_KEEP_GOING, true);
        history.add(step);
        if (history.size() > HISTORY_LIMIT) {
            history.remove(0);
        }
        countChanged();
    }

    /**
     * Scans from newest to oldest and removes only the first text, shape or bg action it finds,
     * skipping any create, delete or marker rows above it. Removes nothing if there is no such
     * step.
     */
    public void undoAddLastStep()
    {
        for(int i = history.size() - 1; i >= 0; i--) {
            Bundle row = history.get(i);
            HistoryType t = (HistoryType) row.getSerializable(HISTORY_TYPE);
            if (t == HistoryType.text_action || t == HistoryType.shape_action || t == HistoryType.bg_action) {
                history.remove(i);
                countChanged();
                break;
            }
        }
    }

    private void countChanged()
    {
        if (listener != null) {
            listener.countChange(history.size());
        }
        // Size plus a random three-character suffix, so a change that leaves the size unchanged
        // still yields a new value.
        currentHash = history.size() + commonFuncs.getRandomString(3);
    }

    /**
     * Returns how many steps were dropped.
     */
    public int clearHistory()
    {
        int c = history.size();
        history.clear();
        countChanged();
        return c;
    }

    /**
     * Each key is parsed as a list index and its bundle is inserted at that index. Any exception,
     * such as one from a non-numeric key, discards everything loaded through clearHistory. Null
     * input leaves the current history untouched.
     */
    public void fromBundle(Bundle v)
    {
        if (v != null) {
            history.clear();
            try {
                for(String id : v.keySet()) {
                    int i = Integer.valueOf(id);
                    Bundle b = v.getBundle(id);
                    history.add(i, b);
                    countChanged();
                }
            }
            catch (Exception e) {
                clearHistory();
            }
        }
    }

    /**
     * Keys are "0", "1" and so on in stack order, which is the form fromBundle reads back.
     */
    public Bundle saveToBundle()
    {
        Bundle b = new Bundle();
        try {
            for(int i = 0; i < history.size(); i++) {
                Bundle a = history.get(i);
                b.putBundle(String.valueOf(i), a);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public interface OnHistoryListener {
        void countChange(int c);
    }

    public enum ComponentType {
        text, shape, multiple, bg, unspecified
    }

}
