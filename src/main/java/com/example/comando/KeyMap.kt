/*
 * Maps Android key codes to a small set of game actions, returning null for any unmapped key. Each
 * action has several bindings: the D-pad, WASD letters and gamepad buttons.
 */
package com.example.comando

import android.view.KeyEvent

/**
 * KeyEvent key code -> high-level action, or null if the key is unmapped.
 */
object KeyMap {
    /**
     * JUMP, FIRE and START are separate press actions, so one key never yields two actions.
     */
    enum class Action { LEFT, RIGHT, UP, DOWN, JUMP, FIRE, START }

    fun actionOf(keyCode: Int): Action? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> Action.LEFT
        KeyEvent.KEYCODE_A -> Action.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> Action.RIGHT
        KeyEvent.KEYCODE_D -> Action.RIGHT
        KeyEvent.KEYCODE_DPAD_UP -> Action.UP
        KeyEvent.KEYCODE_W -> Action.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> Action.DOWN
        KeyEvent.KEYCODE_S -> Action.DOWN
        KeyEvent.KEYCODE_SPACE -> Action.JUMP
        KeyEvent.KEYCODE_K -> Action.JUMP
        // Both gamepad face buttons A and B jump, while X, Y and every shoulder or trigger button
        // fire.
        KeyEvent.KEYCODE_BUTTON_A -> Action.JUMP
        KeyEvent.KEYCODE_BUTTON_B -> Action.JUMP
        KeyEvent.KEYCODE_J -> Action.FIRE
        KeyEvent.KEYCODE_X -> Action.FIRE
        KeyEvent.KEYCODE_SHIFT_LEFT -> Action.FIRE
        KeyEvent.KEYCODE_BUTTON_X -> Action.FIRE
        KeyEvent.KEYCODE_BUTTON_Y -> Action.FIRE
        KeyEvent.KEYCODE_BUTTON_L1 -> Action.FIRE
        KeyEvent.KEYCODE_BUTTON_R1 -> Action.FIRE
        KeyEvent.KEYCODE_BUTTON_L2 -> Action.FIRE
        KeyEvent.KEYCODE_BUTTON_R2 -> Action.FIRE
        // Enter, Escape, P, Start and Select all map to START.
        KeyEvent.KEYCODE_ENTER -> Action.START
        KeyEvent.KEYCODE_ESCAPE -> Action.START
        KeyEvent.KEYCODE_P -> Action.START
        KeyEvent.KEYCODE_BUTTON_START -> Action.START
        KeyEvent.KEYCODE_BUTTON_SELECT -> Action.START
        else -> null
    }
}
