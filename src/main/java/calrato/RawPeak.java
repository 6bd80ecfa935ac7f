package calrato;

/**
 * One peak of a spectrum: m/z and intensity. Peaks sort by ascending m/z.
 */
public class RawPeak implements Comparable<RawPeak> {

	public double mz, it;

	public RawPeak(double mz, double it) {
		this.mz = mz;
		this.it = it;
	}

	public int compareTo(RawPeak p) {
		return Double.compare(mz, p.mz);
	}
}
