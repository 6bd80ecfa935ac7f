package calrato;

/**
 * One spectrum-to-library match. Sorting puts the better match first: higher QScore, then more
 * matched ions, then smaller absolute ppm error.
 */
public class SSM implements Comparable<SSM> {

	String peptide, protSites = "-";
	double calcMass, sa, qScore, ppmError, expRatio;
	int matchedIons, sigIons, c13, target;

	public SSM(double qScore, int matchedIons, double ppmError, int c13, double expRatio) {
		this.qScore = qScore;
		this.matchedIons = matchedIons;
		this.ppmError = ppmError;
		this.c13 = c13;
		this.expRatio = expRatio;
	}

	/** 1 for a target hit, 0 for a decoy hit. */
	public void setTarget(int target) {
		this.target = target;
	}

	public int compareTo(SSM o) {
		int c = Double.compare(o.qScore, qScore);
		if (c == 0) c = Integer.compare(o.matchedIons, matchedIons);
		if (c == 0) c = Double.compare(Math.abs(ppmError), Math.abs(o.ppmError));
		return c;
	}

	/** The columns Peptide to ProtSites of a result row. */
	public String toString() {
		return String.format("%s\t%.4f\t%.4f\t%.4f\t%d\t%d\t%.2f\t%d\t%.4f\t%s", peptide, calcMass, sa, qScore, matchedIons, sigIons, ppmError, c13, expRatio, protSites);
	}
}
