package scaniter;

import java.util.ArrayList;

import calrato.Calrato;
import calrato.RawPeak;

/**
 * One spectrum taken at one precursor charge.
 */
public class MSMScan {

	int index, scanNo, charge;
	String title;
	double pmz, TIC;
	ArrayList<RawPeak> peakList;

	/**
	 * peaks must be sorted by m/z. When reporterMasses is not null, the reporter, tag and
	 * complement ions of this charge are removed before TIC is summed.
	 */
	MSMScan(int index, int scanNo, String title, double pmz, int charge, ArrayList<RawPeak> peaks, double[] reporterMasses, double fragTol) {
		this.index = index;
		this.scanNo = scanNo;
		this.title = title;
		this.pmz = pmz;
		this.charge = charge;
		peakList = new ArrayList<RawPeak>(peaks);
		if (reporterMasses != null) {
			Calrato.removeReporterIons(peakList, getObservedMW(), charge, reporterMasses, fragTol);
		}
		for (RawPeak rp : peakList) {
			TIC += rp.it;
		}
	}

	public int getCharge() {
		return charge;
	}

	/** Neutral mass: (PEPMASS - proton) x charge. */
	public double getObservedMW() {
		return (pmz - 1.007276035) * charge;
	}

	public ArrayList<RawPeak> getPeakList() {
		return peakList;
	}

	public double getTIC() {
		return TIC;
	}

	/** Index, ScanNo, Title, PMZ and Charge, tab-separated. */
	public String toString() {
		return String.format("%d\t%d\t%s\t%.3f\t%d", index, scanNo, title, pmz, charge);
	}
}
