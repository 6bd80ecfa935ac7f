package calrato;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * A spectral library in MSP-style text. Each entry has "Name: peptide/charge", "MW: neutral
 * mass", an optional "Comment:" holding ProtSites=..., and "Num peaks: n" followed by n lines of
 * m/z and intensity. Other lines are ignored.
 */
public class SpecLibrary {

	static class Entry {
		String peptide, protSites = "-";
		int charge;
		double mw;
		ArrayList<RawPeak> peaks = new ArrayList<RawPeak>();
	}

	// Keyed by MW, so a search reads only the entries inside its precursor window.
	TreeMap<Double, ArrayList<Entry>> entries = new TreeMap<Double, ArrayList<Entry>>();
	boolean target, sqrtIntensity;
	int minMatchedIons;

	public void cSpecLibrary(String file, boolean target, int minMatchedIons, boolean sqrtIntensity, boolean verbose) throws IOException {
		this.target = target;
		this.minMatchedIons = minMatchedIons;
		this.sqrtIntensity = sqrtIntensity;

		ArrayList<Entry> loaded = new ArrayList<Entry>();
		BufferedReader in = new BufferedReader(new FileReader(file));
		Entry e = null;
		String buf;
		while ((buf = in.readLine()) != null) {
			if (buf.startsWith("Name:")) {
				String name = buf.substring(5).trim();
				e = new Entry();
				e.peptide = name.substring(0, name.lastIndexOf('/'));
				e.charge = Integer.parseInt(name.substring(name.lastIndexOf('/') + 1));
				loaded.add(e);
				if (verbose) {
					System.out.println(name);
				}
			} else if (buf.startsWith("MW:")) {
				e.mw = Double.parseDouble(buf.substring(3).trim());
			} else if (buf.startsWith("Comment:") && buf.contains("ProtSites=")) {
				e.protSites = new StringTokenizer(buf.substring(buf.indexOf("ProtSites=") + 10)).nextToken();
			} else if (buf.startsWith("Num peaks:")) {
				int n = Integer.parseInt(buf.substring(10).trim());
				for (int i = 0; i < n; i++) {
					StringTokenizer token = new StringTokenizer(in.readLine());
					e.peaks.add(new RawPeak(Double.parseDouble(token.nextToken()), Double.parseDouble(token.nextToken())));
				}
				Collections.sort(e.peaks);
			}
		}
		in.close();

		for (Entry l : loaded) {
			entries.computeIfAbsent(l.mw, k -> new ArrayList<Entry>()).add(l);
		}
		System.out.println(loaded.size() + " library entries loaded from " + file);
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Scores every entry of the same charge whose MW lies within tolerance (Da) of observedMW less
	 * c 13C spacings, c from left13C to right13C. Returns the hits best first.
	 */
	public ArrayList<SSM> search(ArrayList<RawPeak> peaks, int charge, double observedMW, double tolerance, double fragTol,
			int left13C, int right13C, double TIC, double sigCut) {
		// An entry counts once, with the c that gives the smallest mass error.
		LinkedHashMap<Entry, Integer> candidates = new LinkedHashMap<Entry, Integer>();
		for (int c = left13C; c <= right13C; c++) {
			double mw = observedMW - c * 1.00335;
			for (ArrayList<Entry> list : entries.subMap(mw - tolerance, true, mw + tolerance, true).values()) {
				for (Entry e : list) {
					Integer best = candidates.get(e);
					if (e.charge == charge && (best == null || Math.abs(mw - e.mw) < Math.abs(observedMW - best * 1.00335 - e.mw))) {
						candidates.put(e, c);
					}
				}
			}
		}

		ArrayList<SSM> results = new ArrayList<SSM>();
		for (Map.Entry<Entry, Integer> cand : candidates.entrySet()) {
			Entry e = cand.getKey();
			int c13 = cand.getValue();
			double maxIt = 0;
			for (RawPeak lp : e.peaks) {
				maxIt = Math.max(maxIt, lp.it);
			}

			int matched = 0, sig = 0, sigPeaks = 0, start = 0;
			double dot = 0, libNorm = 0, expNorm = 0, expSum = 0;
			boolean[] used = new boolean[peaks.size()];
			for (RawPeak lp : e.peaks) {
				// Both lists ascend by mz, so the window start only moves forward. The most intense
				// query peak inside the window is the match.
				while (start < peaks.size() && peaks.get(start).mz < lp.mz - fragTol) start++;
				int best = -1;
				for (int i = start; i < peaks.size() && peaks.get(i).mz <= lp.mz + fragTol; i++) {
					if (best == -1 || peaks.get(i).it > peaks.get(best).it) best = i;
				}

				boolean significant = lp.it >= sigCut * maxIt;
				if (significant) sigPeaks++;
				double l = sqrtIntensity ? Math.sqrt(lp.it) : lp.it;
				libNorm += l * l;
				if (best == -1) continue;

				matched++;
				if (significant) sig++;
				double q = sqrtIntensity ? Math.sqrt(peaks.get(best).it) : peaks.get(best).it;
				dot += l * q;
				expNorm += q * q;
				if (used[best] == false) {
					used[best] = true;
					expSum += peaks.get(best).it;
				}
			}
			if (matched < minMatchedIons) continue;

			// Rounding can put the cosine a hair above 1, where acos is undefined.
			double cos = dot == 0 ? 0 : Math.min(1, dot / Math.sqrt(libNorm * expNorm));
			double sa = 1 - 2 * Math.acos(cos) / Math.PI;
			SSM ssm = new SSM(sa * sig / sigPeaks, matched, (observedMW - c13 * 1.00335 - e.mw) / e.mw * 1000000, c13, expSum / TIC);
			ssm.peptide = e.peptide;
			ssm.calcMass = e.mw;
			ssm.sa = sa;
			ssm.sigIons = sig;
			ssm.protSites = e.protSites;
			ssm.setTarget(target ? 1 : 0);
			results.add(ssm);
		}
		Collections.sort(results);
		return results;
	}
}
