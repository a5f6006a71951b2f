package com.example.comando

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun abreElTitulo() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Comando Cóndor", a.getString(R.string.app_name))
    }
}
