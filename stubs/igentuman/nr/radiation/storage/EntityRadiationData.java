// Stand-in for Nuclear Radiation's entity radiation data: the ambient and the total dose rate (Sv/h) in fields.
package igentuman.nr.radiation.storage;

public final class EntityRadiationData {
    private double svPerHourAmbient, svPerHour;

    public double getSvPerHourAmbient() { return svPerHourAmbient; }

    public void setSvPerHourAmbient(double v) { svPerHourAmbient = v; }

    public double getSvPerHour() { return svPerHour; }

    public void setSvPerHour(double v) { svPerHour = v; }
}
