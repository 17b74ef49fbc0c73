/*
 * Holds one purple as a Compose color constant.
 */
package com.jetpack.multipledraggable

import androidx.compose.ui.graphics.Color

val Purple500 = Color(0xFF6200EE)
