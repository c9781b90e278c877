/*
 * The drawing modes DrawingActivity's menu hands to DrawingView.setTool.
 */
package com.Zenritro.Roscopei2000.Utils;

public enum DrawingTool {
    PEN, ERASER, RECT, CIRCLE, ARROW, TEXT
}
