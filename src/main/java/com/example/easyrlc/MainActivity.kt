/*
 * Lets the user lay resistors, inductors, capacitors and wires as two-ended parts, join their ends
 * to the terminals P and M by dragging, and read the impedance between P and M over frequency. All
 * parts live in one MutableMap keyed like "R1". The add functions and drag handlers replace
 * entries in it. connect_near_components rewrites each entry's connections from how close the ends
 * lie. simplyfy reads only those connections, so it must run after them, and it clears the map
 * down to one equation, which Evaluator computes over complex numbers for the sweep and the
 * charts.
 */
package com.example.easyrlc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.tecacet.komplex.Complex
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

// Positions on screen are in dp: a point is this wide, and ends closer than this touch.
private const val point_size = 24f
/**
 * Offset from a new part's true end to its false end, so a part is laid flat and 90 dp long.
 */
private val part_length = Offset(90f, 0f)
private const val graph_points = 200

/** Rounds [value] to [places] decimal places. */
fun round(value: Double, places: Int): Double {
    // round(3.14159, 2) scales to 314.159, rounds to 314 and divides back to 3.14;
    // kotlin.math.round sends ties to the even integer, so round(0.125, 2) gives 0.12.
    val factor = 10.0.pow(places)
    return kotlin.math.round(value * factor) / factor
}

/**
 * The functions below act only on the map passed to them, which carries all circuit state.
 */
class MainActivity : ComponentActivity() {
    /**
     * One part of the circuit, or a terminal: its impedance as an equation of w (the angular
     * frequency) and j, its body icon, where its ends are (side true and side false; a terminal
     * has only true) and, for each end, the ends of other components it touches, as "key side".
     */
    data class Component(
        val equation: String,
        val icon: Int,
        val positions: Map<Boolean, Offset>,
        val connections: Map<Boolean, Set<String>> = positions.mapValues { emptySet() }
    ) {
        // Every field is immutable, so a copy shares nothing that can change.
        fun deepCopy() = copy()
    }

    /**
     * A sweep sample: x is the frequency in Hz and y the amount or phase there.
     */
    data class Point(val x: Float, val y: Float)

    val round_to_decilal_places = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityOnCreateContent(this)() }
    }

    /**
     * Terminals have equation "0" and only a true end; simplyfy knows them by the keys P and M and
     * by the ends "P true" and "M true".
     */
    fun add_plus_and_minus(components: MutableMap<String, Component>) {
        components["P"] = Component("0", R.drawable.plus, mapOf(true to Offset(25f, 150f)))
        components["M"] = Component("0", R.drawable.minus, mapOf(true to Offset(25f, 330f)))
    }

    fun add_resistor_to_components(components: MutableMap<String, Component>, value: String) =
        add_part_to_components(components, "R", "${value.toDouble()}", R.drawable.resistor)

    /**
     * Impedance jωL: 0.01 H at 1000 Hz gives about 62.83j.
     */
    fun add_inductor_to_components(components: MutableMap<String, Component>, value: String) =
        add_part_to_components(components, "L", "(j*w*${value.toDouble()})", R.drawable.inductor)

    /**
     * Impedance 1/(jωC): 1e-6 F at 1000 Hz gives about -159.15j.
     */
    fun add_capacitor_to_components(components: MutableMap<String, Component>, value: String) =
        add_part_to_components(components, "C", "(1/(j*w*${value.toDouble()}))", R.drawable.capacitor)

    fun add_wire_to_components(components: MutableMap<String, Component>) =
        add_part_to_components(components, "W", "0", R.drawable.wire)

    // The part gets the first free key with the prefix and the first spot of a grid below the
    // buttons where neither of its ends touches another end.
    private fun add_part_to_components(
        components: MutableMap<String, Component>, prefix: String, equation: String, icon: Int
    ) {
        // With P and M in the map, 1..size always holds a free number: P, M and R1 give 1..3, so
        // the key is R2.
        val key = prefix + (1..components.size).first { "$prefix$it" !in components }
        val ends = components.values.flatMap { it.positions.values }
        // Spot n lies in column n/6 and row n%6: spot 7 is (200, 185); the sequence is endless, so
        // a free spot is always found.
        val start = generateSequence(0) { it + 1 }
            .map { Offset(70f + 130f * (it / 6), 150f + 35f * (it % 6)) }
            .first { spot -> ends.none { end -> listOf(spot, spot + part_length).any { (end - it).getDistance() < point_size } } }
        components[key] = Component(equation, icon, mapOf(true to start, false to start + part_length))
    }

    @Composable
    fun DraggablePointComposable(components: MutableMap<String, Component>, key: String, side: Boolean, icon: Int) {
        // The key must be in the map and have this side, or !! throws; a terminal has only its
        // true end.
        val position = components[key]!!.positions[side]!!
        Image(
            painter = painterResource(icon),
            contentDescription = if (key == "P" || key == "M") key else "$key $side",
            modifier = Modifier
                .offset((position.x - point_size / 2).dp, (position.y - point_size / 2).dp)
                .size(point_size.dp)
                .pointerInput(key, side) {
                    // Each drag event rereads the entry, since position above was captured at
                    // composition and goes stale during the gesture.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        val component = components[key]!!
                        // dragAmount is in pixels; dividing by density gives dp like the stored
                        // positions.
                        val moved = component.positions[side]!! + dragAmount / density
                        components[key] = component.copy(positions = component.positions + (side to moved))
                    }
                }
        )
    }

    /**
     * Reads both sides with !!, so it fits parts but not terminals or the Z entry.
     */
    @Composable
    fun ComponentComposable(components: MutableMap<String, Component>, key: String) {
        val component = components[key]!!
        val start = component.positions[true]!!
        val end = component.positions[false]!!
        Canvas(Modifier.fillMaxSize()) {
            drawLine(Color.DarkGray, start * density, end * density, strokeWidth = 2.dp.toPx())
        }
        val middle = (start + end) / 2f
        // Ends at (70, 150) and (160, 150) give middle (115, 150), so the 48×24 dp icon starts at
        // (91, 138).
        Image(
            painter = painterResource(component.icon),
            contentDescription = key,
            modifier = Modifier.offset((middle.x - 24).dp, (middle.y - 12).dp).size(48.dp, 24.dp)
        )
    }

    // Runs during composition, so it puts a component back only when its connections changed.
    fun connect_near_components(components: MutableMap<String, Component>) {
        val ends = components.flatMap { (key, component) ->
            component.positions.map { (side, position) -> Triple(key, side, position) }
        }
        // Iterates over a copy, as the loop writes entries back.
        for ((key, component) in components.toMap()) {
            // A part's own ends never count; the relation is symmetric: R1 true resting on P true
            // lists "P true", and P lists "R1 true".
            val connections = component.positions.mapValues { (_, position) ->
                ends.filter { it.first != key && (it.third - position).getDistance() < point_size }
                    .map { "${it.first} ${it.second}" }.toSet()
            }
            if (connections != component.connections) {
                components[key] = component.copy(connections = connections)
            }
        }
    }

    /**
     * Reduces the circuit to one entry whose equation is the impedance between P and M, by series
     * and parallel steps over joints (ends that touch each other); "0" when nothing joins them.
     */
    fun simplyfy(components: MutableMap<String, Component>) {
        // Each end links to another until one with no link, the joint's name, so ends touching
        // directly or through a chain share one joint.
        val joined = HashMap<String, String>()
        fun joint(end: String): String = joined[end]?.let(::joint) ?: end
        for ((key, component) in components) for ((side, touching) in component.connections) {
            for (other in touching) {
                val a = joint("$key $side")
                val b = joint(other)
                // Linking only two different roots keeps chains free of loops, so joint always
                // returns.
                if (a != b) joined[a] = b
            }
        }
        val plus = joint("P true")
        val minus = joint("M true")
        // Each part as its equation and the joints of its two ends.
        var parts = (components - "P" - "M").map { (key, c) -> Triple(c.equation, joint("$key true"), joint("$key false")) }
        // Each pass drops one part or merges two into one, so the loop ends.
        while (true) {
            val ends = parts.flatMap { listOf(it.second, it.third) }
            // A part with an end that touches nothing, or with both ends on one joint, carries no current.
            val dangling = parts.find { part ->
                part.second == part.third ||
                    listOf(part.second, part.third).any { it != plus && it != minus && ends.count(it::equals) == 1 }
            }
            // A non-terminal joint met by exactly two ends joins two parts in series; since
            // dangling parts go first, those ends belong to two different parts, so the filter
            // yields exactly two.
            val inner = ends.find { it != plus && it != minus && ends.count(it::equals) == 2 }
            val pair = parts.indices.flatMap { i -> (i + 1 until parts.size).map { i to it } }.find { (i, k) ->
                setOf(parts[i].second, parts[i].third) == setOf(parts[k].second, parts[k].third)
            }
            parts = when {
                dangling != null -> parts - dangling
                inner != null -> {
                    val (a, b) = parts.filter { it.second == inner || it.third == inner }
                    fun far(p: Triple<String, String, String>) = if (p.second == inner) p.third else p.second
                    // "100.0" and "(j*w*0.01)" give "(100.0+(j*w*0.01))"; "100.0" and a wire's "0"
                    // give "100.0".
                    val series = if (a.first == "0") b.first else if (b.first == "0") a.first else "(${a.first}+${b.first})"
                    // If both far ends are one joint, the next pass drops the merged part as
                    // dangling.
                    parts - a - b + Triple(series, far(a), far(b))
                }
                pair != null -> {
                    val (a, b) = pair.toList().map { parts[it] }
                    // a*b/(a+b) stays 0 when a branch is 0 at some frequency.
                    val parallel = if (a.first == "0" || b.first == "0") "0" else "(${a.first}*${b.first}/(${a.first}+${b.first}))"
                    // Two 100.0 parts give "(100.0*100.0/(100.0+100.0))", which evaluates to 50.
                    parts.filterIndexed { n, _ -> n != pair.first && n != pair.second } + Triple(parallel, a.second, a.third)
                }
                else -> break
            }
        }
        val total = parts.find { setOf(it.second, it.third) == setOf(plus, minus) }?.first ?: "0"
        // The map ends as one entry Z without positions.
        components.clear()
        components["Z"] = Component(total, R.drawable.calculation, emptyMap())
    }

    /** Evaluates an equation at the angular frequency w = 2π·[frequency]. */
    fun calculate_value(equation: String, frequency: Double): Complex =
        Evaluator(equation, Complex(2 * PI * frequency, 0.0)).sum()

    // The phase in degrees, as the readout computes it: exactly ±90 when the real part is 0.
    private fun phase_of(z: Complex): Double = when {
        // atan keeps the angle within -90..90: 100+100j gives 45 and 50-50j gives -45.
        z.real != 0.0 -> 180 * (atan(z.img / z.real) / PI)
        z.img == 0.0 -> 0.0
        z.img < 0.0 -> -90.0
        else -> 90.0
    }

    /** The amount and phase points of a sweep from [range_from] to [range_to], even on a log scale. */
    fun getvalues_for_initial_graph(equation: String, range_from: Double, range_to: Double): Pair<List<Point>, List<Point>> {
        // Step i lies at from·(to/from)^(i/200), even in log: for 10 to 1e7, steps 0, 100 and 200
        // fall at 10, 1e4 and 1e7 Hz.
        val values = (0..graph_points).map {
            val frequency = range_from * (range_to / range_from).pow(it / graph_points.toDouble())
            frequency.toFloat() to calculate_value(equation, frequency)
        }
        return values.map { (f, z) -> Point(f, sqrt(z.real * z.real + z.img * z.img).toFloat()) } to
            values.map { (f, z) -> Point(f, phase_of(z).toFloat()) }
    }

    /**
     * The frequencies over which the phase changes, a decade wider on each side within the sweep;
     * first -1f when the phase stays within a degree.
     */
    fun get_range_automaticaly(graph: List<Point>, equation: String): Pair<Float, Float> {
        val swing = graph.maxOf { it.y } - graph.minOf { it.y }
        // A swing under one degree is signalled by -1f in both slots.
        if (swing < 1f) return Pair(-1f, -1f)
        // Neither search can fail: max minus min is the swing, so some point lies at least half of
        // it from each end's value.
        val first = graph.first { abs(it.y - graph.first().y) > swing / 20 }
        val last = graph.last { abs(it.y - graph.last().y) > swing / 20 }
        // For 100 Ω plus 0.01 H over 10..1e7 Hz the found points lie near 125 Hz and 20 kHz,
        // giving roughly 12.5 Hz to 200 kHz.
        return Pair(maxOf(first.x / 10, graph.first().x), minOf(last.x * 10, graph.last().x))
    }

    @Composable
    fun MyChart(points: List<Point>) {
        val low = points.minOf { it.y }
        val high = points.maxOf { it.y }
        Text("%.4g".format(high))
        Canvas(Modifier.fillMaxWidth().height(60.dp).background(Color(0xFFF0F0F0))) {
            val logFrom = log10(points.first().x)
            val logSpan = log10(points.last().x) - logFrom
            val path = Path()
            points.forEachIndexed { i, p ->
                val x = size.width * (log10(p.x) - logFrom) / logSpan
                // High values draw at the top; a flat series sits at mid height instead of
                // dividing by zero.
                val y = if (high > low) size.height * (high - p.y) / (high - low) else size.height / 2
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, Color.Blue, style = Stroke(2.dp.toPx()))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("%.4g".format(low))
            Text("%.4g – %.4g Hz".format(points.first().x, points.last().x))
        }
    }
}

// Reads an equation of numbers, j, w, +, *, / and parentheses, as the parts and simplyfy write them.
private class Evaluator(val text: String, val w: Complex) {
    /**
     * Shared read position; nothing resets it, so an Evaluator reads one equation once.
     */
    var i = 0

    /**
     * sum reads products joined by +, product reads factors joined by * or /, so "(1+2*3)" gives
     * 7.
     */
    fun sum(): Complex {
        var z = product()
        while (i < text.length && text[i] == '+') { i++; z += product() }
        return z
    }

    fun product(): Complex {
        var z = factor()
        while (i < text.length && text[i] in "*/") z = if (text[i++] == '*') z * factor() else z / factor()
        return z
    }

    /**
     * After a nested sum the position steps over the closing parenthesis; anything else must be a
     * number at i.
     */
    fun factor(): Complex = when (text[i]) {
        '(' -> { i++; sum().also { i++ } }
        'j' -> { i++; Complex(0.0, 1.0) }
        'w' -> { i++; w }
        else -> number.matchAt(text, i)!!.let { i = it.range.last + 1; Complex(it.value.toDouble(), 0.0) }
    }

    companion object {
        /**
         * Upper-case E as Double.toString writes it; the leading minus is the only way to get a
         * negative, so "(2.0/-4.0)" gives -0.5.
         */
        val number = Regex("-?[0-9.]+(E-?[0-9]+)?")
    }
}
