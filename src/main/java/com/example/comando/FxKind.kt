/*
 * Visual effect kinds; DEBRIS is the only kind pulled down by gravity.
 */
package com.example.comando

enum class FxKind { BIG_EXPLOSION, EXPLOSION, SPARK, SPLASH, SMOKE, DEBRIS }
