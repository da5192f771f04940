/*
 * Bundles what Travel.calc returns: counters, cost breakdown and server data, each starting empty.
 */
package travel;

import Models.CostResult;

public class TravelCalcResult {
    public CostResult cost = new CostResult();
    public TravelCounters counters = new TravelCounters();
    public TravelDetailsConverter.ServerData srvData = new TravelDetailsConverter.ServerData();
}
