/*
 * Builds the circuit-editing screen as one Compose function that the activity invokes. Circuit
 * entries live in a remembered state map keyed by string. The toolbar buttons add resistors,
 * inductors, capacitors and wires to that map through activity helpers. While the editor is
 * visible, each entry is drawn as draggable points and components, which the activity then links
 * by proximity. The calculation button deep-copies the map, has the activity reduce the copy to
 * one equation, samples magnitude and phase over a frequency range for two charts and switches to
 * graph mode, where the user can resample another range or evaluate the equation at a single
 * frequency.
 */
package com.example.easyrlc

import android.annotation.SuppressLint
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetpack.multipledraggable.Purple500
import com.tecacet.komplex.Complex
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sqrt

/**
 * Holds the activity so the composable can reach its component, simplification, charting and
 * drawing helpers; calling an instance like a function through invoke composes the screen.
 */
class MainActivityOnCreateContent(private val activity: MainActivity) {
    @SuppressLint("RememberReturnType", "MutableCollectionMutableState")
    @Composable
    operator fun invoke() {

        // A snapshot state map, so adding, removing or replacing an entry recomposes every reader,
        // and remember keeps the same map across recompositions; the draggable composables and the
        // connect helper receive this map and work on it directly.
        val components = remember { mutableStateMapOf<String, MainActivity.Component>() }

        // False shows the editor (toolbar plus draggable circuit), true shows the frequency panel
        // and charts; only the calculation button flips it.
        val showgraph = remember { mutableStateOf(false) }
        // Holds the single equation produced by simplification; both the chart sampling and the
        // single-frequency calculation read it, so it must be set before graph mode is entered.
        val totalEquation = remember { mutableStateOf("") }
        //graph points for amount and phase
        var absGraphData = remember { mutableStateOf(emptyList<MainActivity.Point>()) }
        // Sampled phase curve; the calculation button reads its first point to decide whether to
        // search for a new range.
        var phaseGraphData = remember { mutableStateOf(emptyList<MainActivity.Point>()) }

        // Default sampling range of 10 to 10,000,000 on the frequency axis; the calculation button
        // restores these same two numbers when leaving graph mode.
        var graphFrom = remember { mutableStateOf(10.0) }
        var graphTo = remember { mutableStateOf(10000000.0) }

        // Captured during composition because Toast needs a Context and the click lambdas cannot
        // read composition locals themselves.
        val context = LocalContext.current

        //always add plus and minus
        if(!components.containsKey("P")) {
            // Runs during composition, not in a click handler, and only while the map has no "P"
            // key; the map is state, so any change the call makes triggers another pass through
            // this check.
            activity.add_plus_and_minus(components)
        }

        //user interface
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //buttons to add new elements
            if(!showgraph.value)
            {
                // These remembered fields sit inside the editor branch, so they leave the
                // composition when graph mode is entered and come back empty when the editor
                // returns.
                val resistorText = remember{ mutableStateOf("")}
                val inductorText = remember{ mutableStateOf("")}
                val capacitorText = remember{ mutableStateOf("")}

                // Toolbar of fixed 120 dp height: three equal-weight columns for the valued parts
                // and a narrower 0.8-weight column for the wire button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Purple500),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ){
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ){
                        Button(onClick = {
                            if(resistorText.value.toDoubleOrNull() == null) {
                                // An empty field, or text that is not a number, is rejected here.
                                Toast.makeText(context, "Chose value!", Toast.LENGTH_SHORT).show()
                            } else {
                                // The raw text is passed on, not the parsed Double; it is only
                                // known to parse here, so any conversion happens in the activity
                                // helper.
                                activity.add_resistor_to_components(
                                    components = components,
                                    value = resistorText.value
                                )
                            }
                        }) {
                            Image(painter = painterResource(R.drawable.resistor), contentDescription = "Add resistor")
                        }
                        OutlinedTextField(
                            value = resistorText.value,
                            onValueChange = {resistorText.value = it},
                            label = { Text("Resistance") }
                        )
                    }

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ){
                        Button(onClick = {
                            if(inductorText.value.toDoubleOrNull() == null) {
                                // Same check as the resistor button: text that does not parse as a
                                // Double only shows a toast and leaves the map unchanged.
                                Toast.makeText(context, "Chose value!", Toast.LENGTH_SHORT).show()
                            } else {
                                activity.add_inductor_to_components(
                                    components = components,
                                    value = inductorText.value
                                )
                            }
                        }) {
                            Image(painter = painterResource(R.drawable.inductor), contentDescription = "Add inductor")
                        }
                        OutlinedTextField(
                            value = inductorText.value,
                            onValueChange = {inductorText.value = it},
                            label = { Text("Inductance") }
                        )
                    }

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White)
                            .padding(5.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ){
                        Button(onClick = {
                            if(capacitorText.value.toDoubleOrNull() == null) {
                                // Same numeric check as the other two valued parts.
                                Toast.makeText(context, "Chose value!", Toast.LENGTH_SHORT).show()
                            } else {
                                activity.add_capacitor_to_components(
                                    components = components,
                                    value = capacitorText.value
                                )
                            }
                        }) {
                            Image(painter = painterResource(R.drawable.capacitor), contentDescription = "Add capacitor")
                        }
                        OutlinedTextField(
                            value = capacitorText.value,
                            onValueChange = {capacitorText.value = it},
                            label = { Text("Capacitance") }
                        )
                    }

                    Column(
                        modifier = Modifier
                            .weight(0.8f)
                            .background(Color.White)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ){
                        // A wire needs no value, so this button has no text field and no
                        // validation.
                        Button(onClick = {
                            activity.add_wire_to_components(components = components)
                        }) {
                            Image(painter = painterResource(R.drawable.wire), contentDescription = "Add wire")
                        }
                    }
                }
            }

            // Bottom-aligned column that holds the calculation button and, in graph mode, the
            // frequency panel and both charts; it is drawn in both modes.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(5.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.End

            ) {
                //calculation button
                Button(onClick = {
                    //reset the graph from and to value
                    if(showgraph.value)
                    {
                        // Restores the default range when leaving graph mode, so a range typed in
                        // the panel does not carry over to the next calculation.
                        graphFrom.value = 10.0
                        graphTo.value = 10000000.0
                    }

                    //deep copying the components, so simplyfing won't affect the components
                    var simplyfy_components = components.mapValues { it.value.deepCopy() }.toMutableMap()

                    //if components are connected
                    if(simplyfy_components.size != 2) {
                        //simplyfing the components
                        activity.simplyfy(
                            components = simplyfy_components,
                        )
                        //simplyfy returns a single key value pair which equation will be totalEquation.value
                        for(key in simplyfy_components.keys) {
                            // If more than one entry remained, each one overwrites the previous
                            // equation, so the last key in iteration order wins.
                            totalEquation.value = simplyfy_components[key]!!.equation
                        }


                        //get values for the initial graph
                        val graphData = activity.getvalues_for_initial_graph(
                            equation = totalEquation.value,
                            range_from = graphFrom.value,
                            range_to = graphTo.value
                        )
                        // First sampling over the current range; its phase curve decides whether
                        // an automatic range search is worth doing.
                        absGraphData.value = graphData.first
                        phaseGraphData.value = graphData.second

                        //only search for a new range if the phase isn't 90 or -90
                        if(phaseGraphData.value[0].y != 90f && phaseGraphData.value[0].y != -90f) {
                            //find where do definition areas start and end
                            val newrange= activity.get_range_automaticaly(
                                graph = phaseGraphData.value,
                                equation = totalEquation.value
                            )
                            // -1 as the first value is the helper's signal that no range was
                            // found, in which case the current range is kept.
                            if(newrange.first != -1f) {
                                // The helper returns Floats; they are widened to Double because
                                // the range state and the sampling helper use Double.
                                graphFrom.value = newrange.first.toDouble()
                                graphTo.value = newrange.second.toDouble()
                            }
                            //set the range form and to
                            val graphData2 = activity.getvalues_for_initial_graph(
                                equation = totalEquation.value,
                                range_from = graphFrom.value,
                                range_to = graphTo.value
                            )
                            // The charts are resampled even when the range did not change, so the
                            // stored data always matches the final range.
                            absGraphData.value = graphData2.first
                            phaseGraphData.value = graphData2.second
                        }




                        // The graph data above is already computed, but an equation of exactly "0"
                        // keeps the editor visible and shows the hint instead.
                        if(totalEquation.value == "0") {
                            Toast.makeText(context, "Add or connect components to BLUE and RED", Toast.LENGTH_LONG).show()
                        } else {
                            // Toggles rather than sets, so the same button opens graph mode from
                            // the editor and returns to the editor from graph mode.
                            showgraph.value = !showgraph.value
                        }

                    } else if(!showgraph.value) {
                        // Reached only when the copy has two entries and the editor is showing; in
                        // graph mode the same case does nothing beyond the range reset.
                        Toast.makeText(context, "Add or connect components to BLUE and RED", Toast.LENGTH_LONG).show()
                    }

                }) {
                    Image(painter = painterResource(R.drawable.calculation), contentDescription = "calculation")
                }

                if(showgraph.value)
                {
                    // Remembered inside the graph branch, so typed frequencies and the last result
                    // are cleared each time the editor is shown and graph mode is reopened.
                    val frequencyText = remember{ mutableStateOf("")}
                    val freqFromText = remember{ mutableStateOf("")}
                    val freqToText = remember{ mutableStateOf("")}

                    // Result of the last single-frequency evaluation; it starts at zero, so the
                    // readout shows zeros until a frequency is entered.
                    val resultFromEqactCalc = remember{ mutableStateOf(Complex(0.0, 0.0))}
                    val zAmount = remember {mutableStateOf(0.0)}
                    val zPhase = remember{mutableStateOf(0.0)}
                    val zReal = remember{ mutableStateOf(0.0)
                    }
                    val zImaginary = remember {
                        mutableStateOf(0.0)
                    }

                    Column(
                        modifier = Modifier.background(Color.White),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.Start
                    ){
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Row weights 2, 1.5, 2.3, 1.2 and 4 share the width among From, To,
                            // Frequency, the result button and the readout column.
                            OutlinedTextField(value = freqFromText.value, onValueChange = {freqFromText.value = it}, modifier = Modifier.weight(2f), label = { Text("From") })
                            OutlinedTextField(value = freqToText.value, onValueChange = {freqToText.value = it}, modifier = Modifier.weight(1.5f), label = { Text("To") })
                            OutlinedTextField(value = frequencyText.value, onValueChange = {frequencyText.value = it}, modifier = Modifier.weight(2.3f), label = { Text("Frequency") })
                            Button(onClick = {
                                //if graph from and graph to have been chosen
                                if (freqFromText.value.toDoubleOrNull() != null && freqToText.value.toDoubleOrNull() != null) {
                                    // From and To are applied only when both fields hold numbers;
                                    // otherwise the graph is redrawn with the current range.
                                    graphFrom.value = freqFromText.value.toDouble()
                                    // No order check is made, so a From larger than To is passed
                                    // to the sampler as typed.
                                    graphTo.value = freqToText.value.toDouble()
                                }

                                //set the graph data
                                val graphData2 = activity.getvalues_for_initial_graph(
                                    equation = totalEquation.value,
                                    range_from = graphFrom.value,
                                    range_to = graphTo.value
                                )
                                absGraphData.value = graphData2.first
                                phaseGraphData.value = graphData2.second

                                //if frequency eguation has been chosen calculate the value
                                if(frequencyText.value.toDoubleOrNull() != null) {
                                    // The exact value at one frequency is calculated only when the
                                    // frequency field holds a number; otherwise the last result
                                    // stays on screen.
                                    resultFromEqactCalc.value = activity.calculate_value(
                                        equation = totalEquation.value,
                                        frequency = frequencyText.value.toDouble()
                                    )

                                    //get the amount of both the real and imaginary
                                    zAmount.value = sqrt((resultFromEqactCalc.value.real * resultFromEqactCalc.value.real) + (resultFromEqactCalc.value.img * resultFromEqactCalc.value.img))

                                    //round the value if not 0
                                    if (zAmount.value > 0.01)
                                    {
                                        // Rounding is applied only above 0.01 so that small values
                                        // are not turned into zero; below it the real and
                                        // imaginary parts are shown raw and the magnitude keeps
                                        // its unrounded value.
                                        zAmount.value = round(zAmount.value, activity.round_to_decilal_places)
                                        zReal.value = round(resultFromEqactCalc.value.real, activity.round_to_decilal_places)
                                        zImaginary.value = round(resultFromEqactCalc.value.img, activity.round_to_decilal_places)
                                    } else {
                                        // Example: 0.003 + 0.004i has magnitude 0.005, so this
                                        // branch shows 0.003 and 0.004 unrounded.
                                        zReal.value = resultFromEqactCalc.value.real
                                        zImaginary.value = resultFromEqactCalc.value.img
                                    }
                                    //convert reactance to phase
                                    if(resultFromEqactCalc.value.real != 0.0) {
                                        // Phase in degrees from atan of imaginary over real, which
                                        // lies strictly between -90 and 90; for 3 + 4i, atan(4/3)
                                        // ≈ 0.9273 rad, times 180/π ≈ 53.13°, and the magnitude is
                                        // sqrt(9 + 16) = 5.
                                        zPhase.value = 180 * (atan(resultFromEqactCalc.value.img / resultFromEqactCalc.value.real) / PI)
                                    } else if(resultFromEqactCalc.value.img == 0.0) {
                                        // Both parts zero means no angle is defined, so 0 is used.
                                        zPhase.value = 0.0
                                    } else if(resultFromEqactCalc.value.img < 0.0) {
                                        // A purely imaginary value cannot go through atan because
                                        // the division would be by zero, so its sign picks -90 or
                                        // +90 directly.
                                        zPhase.value = -90.0
                                    } else {
                                        zPhase.value = 90.0
                                    }
                                    // The phase is rounded in every branch, unlike the magnitude,
                                    // which is rounded only above 0.01.
                                    zPhase.value = round(zPhase.value, activity.round_to_decilal_places)
                                }
                            }, modifier = Modifier.weight(1.2f)) {
                                Image(painter = painterResource(R.drawable.arrow), contentDescription = "result")
                            }
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                                modifier = Modifier.weight(4f)
                            ){
                                // Polar readout, for 3 + 4i shown as 5.0∠53.13° if the rounding
                                // keeps two places.
                                Text("${zAmount.value}∠${zPhase.value}°")
                                // Rectangular readout of the same result, real part first and then
                                // the imaginary part after i.
                                Text("(${zReal.value}, i${zImaginary.value})")
                            }
                        }

                        // Magnitude chart first, then phase chart, both from the data stored by
                        // the last calculation or resampling.
                        activity.MyChart(points = absGraphData.value)
                        activity.MyChart(points = phaseGraphData.value)

                    }

                }



            }
        }

        // The circuit is composed only in the editor, so graph mode shows no draggables and makes
        // no connection pass.
        if(!showgraph.value) {
            //display every component
            for (key in components.keys) {
                // "P" and "M" are single endpoints with plus and minus icons and no component
                // body.
                if (key == "P") {
                    activity.DraggablePointComposable(
                        components = components,
                        key = key,
                        side = true,
                        icon = R.drawable.plus
                    )
                }
                else if (key == "M") {
                    activity.DraggablePointComposable(
                        components = components,
                        key = key,
                        side = true,
                        icon = R.drawable.minus
                    )
                }
                else {
                    // Every other entry gets one draggable point per side, with side true and
                    // false telling the two apart, plus its component drawing.
                    activity.DraggablePointComposable(components = components, key = key, side = true, icon = R.drawable.point)
                    activity.DraggablePointComposable(components = components, key = key, side = false, icon = R.drawable.point)
                    activity.ComponentComposable(components = components, key = key)
                }
            }

            //connect and disconnect components
            activity.connect_near_components(
                components = components
            )
        }


    }
}
