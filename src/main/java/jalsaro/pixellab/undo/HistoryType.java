/*
 * Kinds of undo steps for text, shape and background targets.
 */
package jalsaro.pixellab.undo;

public enum HistoryType {
    text_action, text_create, text_delete, shape_action, shape_create, shape_delete, bg_action
}
