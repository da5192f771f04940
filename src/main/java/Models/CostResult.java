package Models;

/**
 * Mutable record of float cost figures and a Total, all starting at 0, plus a CalcFix flag
 * starting false; it has no logic of its own.
 */
public class CostResult {
	public boolean CalcFix = false;
	public float FeedMkad = 0F;
	public float Feed = 0F;
	public float FeedEx = 0F;
	public float Waiting = 0F;
	public float WaitingTook = 0F;
	public float Taxometr = 0F;
	public float Options = 0F;
	public float Class = 0F;
	public float Discount = 0F;
	public float Transfers = 0F;
	public float Minimal = 0F;
	public float Total = 0F;
	
}
