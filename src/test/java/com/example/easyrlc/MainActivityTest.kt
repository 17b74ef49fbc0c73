/*
 * Runs the activity under Robolectric, finding Compose nodes by content description or text. The
 * UI tests type values, press buttons, join ends by dragging one node's center onto another's, and
 * press calculation to open the graph view and read results or toasts. The direct tests build a
 * component map by hand, run connect_near_components and then simplyfy in that order, and evaluate
 * the result with calculate_value at 1000 Hz, or sweep with getvalues_for_initial_graph to check
 * get_range_automaticaly.
 */
package com.example.easyrlc

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Toast expected when calculation finds nothing joining P and M.
     */
    private val hint = "Add or connect components to BLUE and RED"

    private fun node(description: String) = rule.onNodeWithContentDescription(description)

    private fun add(field: String, button: String, value: String) {
        rule.onNodeWithText(field).performTextInput(value)
        node(button).performClick()
    }

    /**
     * Centers are in root pixels, so their differences give drag distances.
     */
    private fun center(description: String) = node(description).fetchSemanticsNode().boundsInRoot.center

    private fun drag(description: String, to: Offset) {
        val from = center(description)
        // down uses the node's own center and moveBy a relative step, so to - from lands the end
        // on to.
        node(description).performTouchInput { down(center); moveBy(to - from); up() }
    }

    /**
     * Dropping an end on another node's center brings them within point_size, which joins them.
     */
    private fun join(end: String, onto: String) = drag(end, center(onto))

    private fun read(frequency: String, amount: String, rectangular: String) {
        rule.onNodeWithText("Frequency").performTextInput(frequency)
        node("result").performClick()
        rule.onNodeWithText(amount).assertIsDisplayed()
        rule.onNodeWithText(rectangular).assertIsDisplayed()
    }

    /**
     * Leaves 100 Ω as the only part between P and M.
     */
    private fun resistorFromPlusToMinus() {
        add("Resistance", "Add resistor", "100")
        join("R1 true", "P")
        join("R1 false", "M")
    }

    @Test
    fun startShowsTheButtonRowAndBothTerminals() {
        for (label in listOf("Resistance", "Inductance", "Capacitance")) rule.onNodeWithText(label).assertIsDisplayed()
        for (description in listOf("Add resistor", "Add inductor", "Add capacitor", "Add wire", "P", "M")) {
            node(description).assertIsDisplayed()
        }
    }

    @Test
    fun addButtonsPutEachPartOnScreen() {
        add("Resistance", "Add resistor", "100")
        // Pressing again adds R2, the first free resistor number.
        node("Add resistor").performClick()
        add("Inductance", "Add inductor", "0.01")
        add("Capacitance", "Add capacitor", "1e-6")
        node("Add wire").performClick()
        for (key in listOf("R1", "R2", "L1", "C1", "W1")) {
            node(key).assertIsDisplayed()
            node("$key true").assertIsDisplayed()
            node("$key false").assertIsDisplayed()
        }
    }

    @Test
    fun addingWithAnEmptyOrNonNumericFieldShowsAToast() {
        node("Add capacitor").performClick()
        assertEquals("Chose value!", ShadowToast.getTextOfLatestToast())
        node("C1").assertDoesNotExist()
        ShadowToast.reset()
        add("Resistance", "Add resistor", "1k")
        assertEquals("Chose value!", ShadowToast.getTextOfLatestToast())
        node("R1").assertDoesNotExist()
    }

    @Test
    fun draggingEndsTogetherConnectsAndDraggingAwayDisconnects() {
        resistorFromPlusToMinus()
        node("calculation").performClick()
        rule.onNodeWithText("Frequency").assertIsDisplayed()
        // A second press returns to the editor.
        node("calculation").performClick()
        // Moving the false end 80 pixels up takes it off M, unjoining the terminals.
        drag("R1 false", center("R1 false") + Offset(0f, -80f))
        node("calculation").performClick()
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
        node("R1").assertIsDisplayed()
    }

    @Test
    fun resistorReadsItsResistanceAtAnyFrequency() {
        resistorFromPlusToMinus()
        node("calculation").performClick()
        read("1000", "100.0∠0.0°", "(100.0, i0.0)")
    }

    @Test
    fun seriesResistorAndInductorNarrowTheRangeAroundTheCorner() {
        add("Resistance", "Add resistor", "100")
        add("Inductance", "Add inductor", "0.01")
        join("R1 true", "P")
        join("L1 true", "R1 false")
        join("L1 false", "M")
        node("calculation").performClick()
        // The full 10 Hz–10 MHz label must not show, since the phase change narrows the range.
        rule.onAllNodesWithText("10.00 – 1.000e+07 Hz").assertCountEquals(0)
        // At 1591.55 Hz ωL ≈ 100 Ω, so Z = 100 + 100j, 141.42 at 45°.
        read("1591.55", "141.42∠45.0°", "(100.0, i100.0)")
    }

    @Test
    fun parallelResistorAndCapacitor() {
        resistorFromPlusToMinus()
        add("Capacitance", "Add capacitor", "1e-6")
        join("C1 true", "P")
        join("C1 false", "M")
        node("calculation").performClick()
        // At 1591.55 Hz the capacitor is -100j Ω; 100·(-100j)/(100 - 100j) = 50 - 50j, 70.71 at
        // -45°.
        read("1591.55", "70.71∠-45.0°", "(50.0, i-50.0)")
    }

    @Test
    fun fromAndToRedrawBothCharts() {
        resistorFromPlusToMinus()
        node("calculation").performClick()
        rule.onNodeWithText("From").performTextInput("100")
        rule.onNodeWithText("To").performTextInput("1000")
        node("result").performClick()
        // Both charts, amount and phase, show the entered range.
        rule.onAllNodesWithText("100.0 – 1000 Hz").assertCountEquals(2)
        // "1000k" and "-" are not numbers; the test expects the charts to keep 100–1000 Hz and the
        // readout 0.
        rule.onNodeWithText("To").performTextInput("k")
        rule.onNodeWithText("Frequency").performTextInput("-")
        node("result").performClick()
        rule.onAllNodesWithText("100.0 – 1000 Hz").assertCountEquals(2)
        rule.onNodeWithText("0.0∠0.0°").assertIsDisplayed()
    }

    @Test
    fun calculationInTheGraphViewReturnsToTheEditorWithTheCircuit() {
        resistorFromPlusToMinus()
        node("calculation").performClick()
        node("calculation").performClick()
        rule.onNodeWithText("Resistance").assertIsDisplayed()
        node("R1").assertIsDisplayed()
        node("calculation").performClick()
        rule.onNodeWithText("Frequency").assertIsDisplayed()
    }

    @Test
    fun hintWhenNothingJoinsTheTerminals() {
        node("calculation").performClick()
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        add("Resistance", "Add resistor", "100")
        join("R1 true", "P")
        // One end on P alone leaves the terminals unjoined: the hint shows and no graph opens.
        node("calculation").performClick()
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Frequency").assertDoesNotExist()
    }

    // Lays parts between joints p and m (the terminals) and a, b (free spots), joins them as the
    // editor does, and returns the impedance that simplyfy leaves.
    private fun total(vararg parts: Pair<String, String>): String {
        val activity = rule.activity
        val components = mutableMapOf<String, MainActivity.Component>()
        activity.add_plus_and_minus(components)
        // a and b lie far from the terminals and each other, so only ends laid on the same letter
        // join.
        val joints = mapOf(
            'p' to components["P"]!!.positions[true]!!, 'm' to components["M"]!!.positions[true]!!,
            'a' to Offset(200f, 200f), 'b' to Offset(200f, 300f)
        )
        parts.forEachIndexed { i, (equation, ends) ->
            components["X$i"] = MainActivity.Component(equation, 0, mapOf(true to joints[ends[0]]!!, false to joints[ends[1]]!!))
        }
        // Must come first, as simplyfy reads connections, not positions.
        activity.connect_near_components(components)
        activity.simplyfy(components)
        return components.values.single().equation
    }

    /**
     * Rounding to six places keeps floating-point noise out of the equality checks.
     */
    private fun at1000(equation: String) = rule.activity.calculate_value(equation, 1000.0).let { round(it.real, 6) to round(it.img, 6) }

    @Test
    fun simplyfyReducesSeriesAndParallelAndDropsWhatCarriesNoCurrent() {
        assertEquals(300.0 to 0.0, at1000(total("100.0" to "pa", "200.0" to "am")))
        assertEquals(50.0 to 0.0, at1000(total("100.0" to "pm", "100.0" to "pm")))
        // The wire parallel to 50 gives 0 between a and M, leaving 100 in series.
        assertEquals(100.0 to 0.0, at1000(total("100.0" to "pa", "0" to "am", "50.0" to "am")))
        // The part to a dangles and the part from b to b has both ends on one joint, so both go.
        assertEquals(100.0 to 0.0, at1000(total("100.0" to "pm", "50.0" to "pa", "70.0" to "bb")))
        // 50 and 30 between a and b, one reversed, give 18.75 in parallel; in series with 100 and
        // a wire that is 118.75.
        assertEquals(118.75 to 0.0, at1000(total("100.0" to "pa", "50.0" to "ab", "0" to "bm", "30.0" to "ba")))
        assertEquals("0", total("0" to "pm"))
        assertEquals("0", total("100.0" to "pm", "0" to "pm"))
        // a and b never meet, so both parts dangle and nothing joins P and M.
        assertEquals("0", total("100.0" to "pa", "100.0" to "bm"))
        assertEquals("0", total())
    }

    @Test
    fun calculateValueEvaluatesThePartsEquationsWithComplexArithmetic() {
        val omega = 2 * Math.PI * 1000
        assertEquals(0.0 to round(omega * 0.01, 6), at1000("(j*w*0.01)"))
        assertEquals(0.0 to round(-1 / (omega * 1.0E-6), 6), at1000("(1/(j*w*1.0E-6))"))
        assertEquals(7.0 to 0.0, at1000("(1+2*3)"))
        // The minus belongs to the number, as the evaluator has no subtraction.
        assertEquals(-0.5, rule.activity.calculate_value("(2.0/-4.0)", 1000.0).real, 0.0)
    }

    @Test
    fun rangeSearchFindsWherePhaseChanges() {
        val activity = rule.activity
        // A resistor's phase stays 0, under the one-degree swing.
        val flat = activity.getvalues_for_initial_graph("100.0", 10.0, 1e7).second
        assertEquals(-1f to -1f, activity.get_range_automaticaly(flat, "100.0"))
        val corner = activity.getvalues_for_initial_graph("(100.0+(j*w*0.01))", 10.0, 1e7).second
        val (from, to) = activity.get_range_automaticaly(corner, "(100.0+(j*w*0.01))")
        assertTrue("$from..$to", from > 10f && from < 200f && to > 1e4f && to < 1e6f)
        val high = activity.getvalues_for_initial_graph("(100.0+(j*w*1.0))", 10.0, 1e7).second
        // With 1 H the change starts near 16 Hz, so the decade below falls under 10 Hz and is
        // clamped to the sweep start.
        assertEquals(10f, activity.get_range_automaticaly(high, "(100.0+(j*w*1.0))").first)
    }
}
