package calrato;

/**
 * Isobaric labels. Index 0 is the mass the tag adds to a peptide, then the reporter ion m/z
 * values follow.
 */
public class IsobaricTag {

	static final double[] TMTPRO = { 304.207146, 126.127726, 127.124761, 127.131081, 128.128116, 128.134436, 129.131471,
			129.137790, 130.134825, 130.141145, 131.138180, 131.144500, 132.141535, 132.147855, 133.144890, 133.151210,
			134.148245 };

	/** Returns null for any label other than "TMTpro", so nothing is removed. */
	public static double[] getReporterMasses(String label) {
		return "TMTpro".equals(label) ? TMTPRO : null;
	}
}
