package scaniter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import calrato.RawPeak;

/**
 * Reads the spectra of one MGF file, one BEGIN IONS block at a time.
 */
public class ScanIterator {

	BufferedReader in;
	int size, index;

	public static boolean isValidType(String fileName) {
		return fileName.toLowerCase().endsWith(".mgf");
	}

	/**
	 * Returns null for a file of another type or one that cannot be read. size() is the number of
	 * BEGIN lines in the file.
	 */
	public static ScanIterator get(String file) {
		if (isValidType(file) == false) return null;
		try {
			ScanIterator it = new ScanIterator();
			BufferedReader count = new BufferedReader(new FileReader(file));
			String buf;
			while ((buf = count.readLine()) != null) {
				if (buf.startsWith("BEGIN")) it.size++;
			}
			count.close();
			it.in = new BufferedReader(new FileReader(file));
			return it;
		} catch (IOException e) {
			return null;
		}
	}

	public int size() {
		return size;
	}

	public boolean hasNext() {
		return index < size;
	}

	/**
	 * Reads the next block and returns one scan for each charge its CHARGE line lists, so a block
	 * without a charge gives an empty list. TITLE, SCANS, CHARGE and PEPMASS are read as
	 * Calrato.X_run reads them; lines without '=' holding two values are peaks.
	 */
	public ArrayList<MSMScan> getNext(double[] reporterMasses, double fragTol) throws IOException {
		String buf;
		while ((buf = in.readLine()) != null && buf.startsWith("BEGIN") == false);
		index++;

		String title = "-";
		double pmz = -1;
		int scanNo = -1;
		ArrayList<Integer> charges = new ArrayList<Integer>();
		ArrayList<RawPeak> peaks = new ArrayList<RawPeak>();
		while ((buf = in.readLine()) != null && buf.startsWith("END") == false) {
			if (buf.startsWith("TITLE=")) {
				title = buf.substring(buf.indexOf("=") + 1).trim();
			} else if (buf.startsWith("SCANS=")) {
				scanNo = Integer.parseInt(buf.substring(buf.indexOf("=") + 1).trim());
			} else if (buf.startsWith("CHARGE=")) {
				for (String cs : buf.substring(buf.indexOf("=") + 1).split("[,+ \t:;-]")) {
					try {
						charges.add(Integer.parseInt(cs));
					} catch (NumberFormatException e) {
					}
				}
			} else if (buf.startsWith("PEPMASS=")) {
				StringTokenizer token = new StringTokenizer(buf.substring(buf.indexOf("=") + 1));
				if (token.countTokens() != 0) {
					pmz = Double.parseDouble(token.nextToken());
				}
			} else if (buf.contains("=") == false) {
				StringTokenizer token = new StringTokenizer(buf);
				if (token.countTokens() > 1) {
					peaks.add(new RawPeak(Double.parseDouble(token.nextToken()), Double.parseDouble(token.nextToken())));
				}
			}
		}
		if (hasNext() == false) {
			in.close();
		}
		Collections.sort(peaks);

		ArrayList<MSMScan> scans = new ArrayList<MSMScan>();
		for (int charge : charges) {
			scans.add(new MSMScan(index, scanNo, title, pmz, charge, peaks, reporterMasses, fragTol));
		}
		return scans;
	}
}
