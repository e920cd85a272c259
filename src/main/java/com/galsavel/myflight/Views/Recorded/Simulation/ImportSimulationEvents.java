/*
 * Declares the callback through which ImportSimulation hands its finished position list back.
 */
package com.galsavel.myflight.Views.Recorded.Simulation;

import com.galsavel.myflight.Models.SimulationPosition;

import java.util.ArrayList;

interface ImportSimulationEvents{
    void onPostExecuteImportSimulation(ArrayList<SimulationPosition> simulationPositions);
}
