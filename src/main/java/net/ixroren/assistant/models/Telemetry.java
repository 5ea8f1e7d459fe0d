/*
 * Field names are the posted JSON's keys, as MainTest's expected payload shows.
 */
package net.ixroren.assistant.models;

public class Telemetry {
    public double tpsOne;
    public double tpsFive;
    public double tpsFifteen;
    public int onlinePlayers;
    public double loadedChunks;
    public double entities;
}
