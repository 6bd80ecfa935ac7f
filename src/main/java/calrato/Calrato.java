/*
 * Runs a command-line spectral library search of tagged MS/MS spectra. The constructor reads a
 * parameter file that names a target library, a decoy library, a spectra file or directory, and
 * the tolerances. main loads the target library, searches every input file with calrato_search,
 * and clears the library; it then does the same with the decoy library, each pass writing one TSV
 * of top hits per file. merge combines the two TSVs for each input into one file, keeping per
 * spectrum key whichever hit wins, and main deletes the per-library files. removeReporterIons
 * strips tag-related peaks, and X_run searches text files of BEGIN/END peak blocks.
 */
package calrato;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import scaniter.MSMScan;
import scaniter.ScanIterator;

public class Calrato {

	/**
	 * Paths set from the TargetLib, DecoyLib and Spectra parameters; null means the parameter was
	 * not given, which validateParams rejects.
	 */
	String uniprot_calrato_library, decoy_calrato_library, ms2_file;

	public static void main(String[] args) throws Exception {
		System.out.println("************************************************************************************");
		System.out.println("Calrato (vTemp) TMT-labeled phosphopeptide search");
		System.out.println("Release Date: Aug 20, 2023");
		System.out.println("Hanyang University, Seoul, Korea");
		System.out.println("************************************************************************************\n");

		String paramfile = null;
		boolean param = false;

		// Only -i and the argument after it are read and others are skipped; a later -i overrides
		// an earlier one, and a trailing -i with no value leaves param false so usage is printed.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-i")) {
				i++;
				if (i < args.length) {
					param = true;
					paramfile = args[i];
				}
				continue;
			}
		}
		if (param == false) {
			printUsage();
			return;
		}
		long startTime = System.currentTimeMillis();

		Calrato params = new Calrato(paramfile);
		if (params.validateParams() == false) {
			return;
		}

		System.out.println();

		ArrayList<String> fileList = new ArrayList<String>();
		File dataDir = new File(params.ms2_file);
		// A directory contributes only the entries whose names ScanIterator.isValidType accepts,
		// while a plain path is added as given without that check.
		if (dataDir.isDirectory()) {
			File files[] = dataDir.listFiles();
			for (File file : files) {
				if (ScanIterator.isValidType(file.getName())) {
					fileList.add(file.getPath());
				}
			}
		} else {
			fileList.add(params.ms2_file);
		}
		// Sorting makes files be searched and reported in path order.
		Collections.sort(fileList);

		System.out.println("#Input files:: " + fileList.size());
		if (fileList.size() == 0) {
			System.out.println("NO Files");
			return;
		}

		// Each map holds input path to result path only for searches that returned true, so the
		// merge step knows which result files exist.
		HashMap<String, String> targetResults = new HashMap<String, String>();
		HashMap<String, String> decoyResults = new HashMap<String, String>();

		// Target
		SpecLibrary psplib = new SpecLibrary();
		// The target library is built, used for every file, and cleared before the decoy library
		// is built.
		psplib.cSpecLibrary(params.uniprot_calrato_library, true, 2, true, false);

		System.out.println();
		System.out.println("Searching against TARGET library");
		System.out.println("Input spectra files: " + fileList);
		for (String msf : fileList) {
			System.out.println("File: " + msf);
			// The extension is replaced, so run1.mgf gives run1_target.tsv; the path must contain
			// a '.', because lastIndexOf returning -1 makes substring throw.
			String tarRes = msf.substring(0, msf.lastIndexOf('.')) + "_target.tsv";
			// The label string selects reporter masses through IsobaricTag, and 0.1 is passed
			// through as sigCut to SpecLibrary.search.
			if (calrato_search(psplib, msf, "xxxTMTpro", params.precursorPPMTolerance, params.fragmentTolerance, params.left13C, params.right13C, 0.1, tarRes)) {
				targetResults.put(msf, tarRes);
			}
		}
		psplib.clear();

		// Decoy
		SpecLibrary declib = new SpecLibrary();
		declib.cSpecLibrary(params.decoy_calrato_library, false, 2, true, false);

		System.out.println();
		System.out.println("Searching against DECOY library");
		System.out.println("Input spectra files: " + fileList);
		for (String msf : fileList) {
			System.out.println("File: " + msf);
			String decRes = msf.substring(0, msf.lastIndexOf('.')) + "_decoy.tsv";
			if (calrato_search(declib, msf, "xxxTMTpro", params.precursorPPMTolerance, params.fragmentTolerance, params.left13C, params.right13C, 0.1, decRes)) {
				decoyResults.put(msf, decRes);
			}
		}
		declib.clear();

		// Merge and delete files
		for (String msf : fileList) {
			String tarRes = targetResults.get(msf);
			String decRes = decoyResults.get(msf);
			// Merging runs if either search succeeded. The per-library files are deleted
			// afterwards, so only the merged _calrato.tsv remains.
			if (tarRes != null || decRes != null) {
				// merge accepts a null target or decoy path and just skips reading that side.
				String results = msf.substring(0, msf.lastIndexOf('.')) + "_calrato.tsv";
				merge(tarRes, decRes, results);
				if (tarRes != null) {
					File tr = new File(tarRes);
					tr.delete();
				}
				if (decRes != null) {
					File dr = new File(decRes);
					dr.delete();
				}
			}
		}

		System.out.println("Elapsed Time : " + ((System.currentTimeMillis() - startTime) / 1000) + " Sec");
		System.out.println("[Calrato] BYE!!");
	}

	/**
	 * Defaults used when the parameter file leaves a value out: 10 ppm precursor tolerance, 13C
	 * offsets 0 to 2 and 0.05 Da fragment tolerance. The constructor never assigns
	 * precursorDATolerance, so it only shows up in the printout.
	 */
	double precursorPPMTolerance = 10;
	double precursorDATolerance = 0;
	int left13C = 0;
	int right13C = 2;
	double fragmentTolerance = 0.05;

	/**
	 * Returns false after the notice for the first of the three required paths that is missing;
	 * otherwise it echoes the settings. Numeric values are not checked here.
	 */
	public boolean validateParams() throws IOException {
		if (uniprot_calrato_library == null) {
			System.out.println("Notice : Target spectral library should be specified in 'TargetLib=' parameter.");
			return false;
		}
		if (decoy_calrato_library == null) {
			System.out.println("Notice : Decoy spectral library should be specified in 'DecoyLib=' parameter.");
			return false;
		}
		if (ms2_file == null) {
			System.out.println("Notice : Spectra files should be specified in 'Spectra=' parameter.");
			return false;
		}

		System.out.println("Target spectral library : " + uniprot_calrato_library);
		System.out.println("Decoy spectral library : " + decoy_calrato_library);
		System.out.println("Input spectra file : " + ms2_file);
		// The Da form is printed only when pepttolerance was set to 0.
		System.out.print("Input peptide mass tolerance : " + (precursorPPMTolerance == 0 ? String.format("%.4f da", precursorDATolerance) : String.format("%.4f ppm", precursorPPMTolerance)));
		System.out.println(" (13C error of " + left13C + " ~ " + right13C + ")");
		System.out.println("Input fragment mass tolerance : " + String.format("%.4f da", fragmentTolerance));

		return true;
	}

	/**
	 * Lines starting with '#' are comments, names are matched case-insensitively, and unknown
	 * names are ignored.
	 */
	public Calrato(String paramfile) throws IOException {
		System.out.println("Reading parameter.....");
		BufferedReader in = new BufferedReader(new FileReader(paramfile));
		String s;
		while ((s = in.readLine()) != null) {
			s = s.trim();
			if (s.startsWith("#")) continue;
			
			// A line must split into exactly two parts on '='. Values containing '=', empty values
			// (split drops the trailing empty string) and blank lines are therefore skipped.
			String[] values = s.split("=");
			if (values.length != 2) continue;

			String paramName = values[0].trim();
			String paramValue = values[1].trim();

			if ("TargetLib".equalsIgnoreCase(paramName)) {
				uniprot_calrato_library = paramValue;
			}

			else if ("DecoyLib".equalsIgnoreCase(paramName)) {
				decoy_calrato_library = paramValue;
			}

			else if ("Spectra".equalsIgnoreCase(paramName)) {
				ms2_file = paramValue;
			} // ***** parent/fragment
			else if (paramName.equalsIgnoreCase("pepttolerance")) {
				// A non-numeric value throws NumberFormatException, which ends construction and
				// with it main.
				precursorPPMTolerance = Double.valueOf(paramValue);
			} else if (paramName.equalsIgnoreCase("fragtolerance")) {
				fragmentTolerance = Double.valueOf(paramValue); // Da

			} // ***** others
			else if (paramName.equalsIgnoreCase("C13Isotope")) {
				// Expects two comma-separated integers; any other count leaves the previous
				// values.
				String[] sub = paramValue.split(",");
				if (sub.length != 2) continue;
				
				left13C = Integer.valueOf(sub[0].trim());
				right13C = Integer.valueOf(sub[1].trim());
				// If right is below left, the constructor returns at once, so later parameter
				// lines are not read and the out-of-order pair stays in the fields.
				if (right13C < left13C) {
					System.out.println("Notice : C13Isotope Error param should be checked! [correct example: C13Isotope=0,2]");
					System.out.println("Notice : The left value is less then the right");
					in.close();
					return;
				}
				// The range is forced to contain 0: C13Isotope=1,3 becomes 0..3, and -2,-1 becomes
				// -2..0.
				if (left13C > 0) {
					System.out.println("min_C13_number value should be <= 0. It's been adjusted to 0");
					left13C = 0;
				}
				if (right13C < 0) {
					System.out.println("max_C13_number value should be >= 0. It's been adjusted to 0");
					right13C = 0;
				}
			}
		}
		in.close();
	}

	protected static void printUsage() {
		System.out.println("--------------------------------------------------------------------------");
		System.out.println("Usage    : java -jar calrato.jar <options> < file>");
		System.out.println("Options  :");
		System.out.println("  -i <parameter_file> : Config file path for search parameters [Required]");
		System.out.println("");
		System.out.println("Example2 : java -jar calrato.jar -i foo.txt");
		System.out.println("");
	}

	public static void X_run(SpecLibrary psplib, String inputFile, String labelStr,
			double ppmError, double fragError, int left13C, int right13C,
			double sigCut, String outputFile) throws Exception {

		System.out.println("Input File:: " + inputFile);
		System.out.println("Parent PPM:: " + ppmError + ", Fragment Da:: " + fragError);
		double reporterMasses[] = IsobaricTag.getReporterMasses(labelStr);
		if (reporterMasses != null) {
			System.out.println("Label Mass:: " + reporterMasses[0]);
		}

		// The header has 15 columns, which merge's 16-field check skips.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
		out.println("File\tIndex\tScanNo\tTitle\tPMZ\tCharge\tPeptide\tCalcMass\tSA\tQScore\t#Ions\t#Sig\tppmError\tC13\tExpRatio");

		String buf;
		int queryCount = 0, msIndex = 0;
		BufferedReader fin = new BufferedReader(new FileReader(inputFile));
		while ((buf = fin.readLine()) != null) {
			// Each BEGIN line starts one spectrum, and msIndex counts every block, including the
			// ones filtered out below.
			if (buf.startsWith("BEGIN")) {
				msIndex++;

				String title = "-";
				double pmz = -1;
				int charge = 0;
				int scanNo = -1;

				// The header loop stops at the first line without '='. That line stays in buf and
				// becomes the first peak line read by the loop below.
				while (((buf = fin.readLine()) != null)) {
					if (buf.contains("=") == false) break;

					if (buf.startsWith("TITLE=")) {
						title = buf.substring(buf.indexOf("=") + 1).trim();

					} else if (buf.startsWith("SCANS=")) {
						scanNo = Integer.parseInt(buf.substring(buf.indexOf("=") + 1).trim());

					} else if (buf.startsWith("CHARGE=")) {
						// The text is split on separators and the last integer that parses wins:
						// "2+" gives 2, and "2+,3+" gives 3.
						String[] csval = buf.substring(buf.indexOf("=") + 1).split("[,+ \t:;-]");
						for (int i = 0; i < csval.length; i++) {
							try {
								charge = Integer.parseInt(csval[i]);
							} catch (NumberFormatException e) {
							}
						}

					} else if (buf.startsWith("PEPMASS=")) {
						StringTokenizer token = new StringTokenizer(buf.substring(buf.indexOf("=") + 1));
						if (token.countTokens() != 0) {
							pmz = Double.parseDouble(token.nextToken());
						}
					}
				}
				// Only charges 2 to 4 with a precursor m/z of at least 100 are searched; a missing
				// CHARGE or PEPMASS leaves 0 or -1 and fails here.
				if (2 > charge || charge > 4 || pmz < 100) {
					continue;
				}

				// Converts m/z to neutral mass: pmz 500.5 at charge 2 gives (500.5 - 1.007276) * 2
				// ≈ 998.985.
				double peptMass = (pmz - 1.007276035) * charge;
				ArrayList<RawPeak> peakList = new ArrayList<RawPeak>();
				while (buf.startsWith("END") == false) {
					StringTokenizer token = new StringTokenizer(buf);
					if (token.countTokens() > 1) {
						peakList.add(new RawPeak(Double.parseDouble(token.nextToken()), Double.parseDouble(token.nextToken())));
					}
					if ((buf = fin.readLine()) == null) break;
				}
				// removeReporterIons sweeps the peaks in order and needs them in ascending m/z.
				Collections.sort(peakList);
				// #remove reporter ions
				if (reporterMasses != null) {
					removeReporterIons(peakList, peptMass, charge, reporterMasses, fragError);
				}

				queryCount++;
				double TIC = 0;
				for (RawPeak rp : peakList) {
					TIC += rp.it;
				}

				// A ppm window becomes Daltons: 2000 Da at 10 ppm gives 0.02 Da.
				double tolerance = (peptMass / 1000000) * ppmError;
				ArrayList<SSM> results = psplib.search(peakList, charge, peptMass, tolerance, fragError, left13C, right13C, TIC, sigCut);
				// Only the first entry of the search result is written, one row per matched
				// spectrum.
				if (results.size() != 0) {
					out.printf("%s\t%d\t%d\t%s\t%.3f\t%d\t", inputFile, msIndex, scanNo, title, pmz, charge);
					out.println(results.get(0).toString());
				}
				if (queryCount % 1000 == 0) {
					System.out.println("queryCount:: " + queryCount);
				}

			}
		}
		fin.close();
		out.close();

		System.out.println("queryCount:: " + queryCount);
	}

	/**
	 * Reads both files into a map of the winning hit per key, then rereads them and copies the
	 * original rows whose side won. The output keeps every column, with target rows before decoy
	 * rows. It returns the number of distinct keys.
	 */
	public static int merge(String targetFile, String decoyFile, String resultFile) throws Exception {
		// Rows with fewer than 16 tab fields are skipped. With minMatch at -1, every non-negative
		// ion count passes.
		int header_length = 16;
		int minMatch = -1;
		TreeMap<String, SSM> ssmSet = new TreeMap<String, SSM>();

		if (targetFile != null) {
			BufferedReader in = new BufferedReader(new FileReader(targetFile));
			String buf;
			while ((buf = in.readLine()) != null) {
				String[] tok = buf.split("\t");
				if (tok.length < header_length) continue;

				SSM line = new SSM(
						Double.parseDouble(tok[9]),
						Integer.parseInt(tok[10]), // #ions
						Double.parseDouble(tok[12]), // ppm error
						Integer.parseInt(tok[13]), // c13
						Double.parseDouble(tok[14])); // ratio

				if (line.matchedIons < minMatch) continue;

				line.setTarget(1);
				// The key joins the file and second columns; a later row with the same key
				// replaces an earlier one.
				ssmSet.put(tok[0] + tok[1], line);
			}
			in.close();
		}

		if (decoyFile != null) {
			BufferedReader in = new BufferedReader(new FileReader(decoyFile));
			String buf;
			while ((buf = in.readLine()) != null) {
				String[] tok = buf.split("\t");
				if (tok.length < header_length) continue;

				SSM line = new SSM(Double.parseDouble(tok[9]),
						Integer.parseInt(tok[10]), // #ions
						Double.parseDouble(tok[12]), // ppm error
						Integer.parseInt(tok[13]), // c13
						Double.parseDouble(tok[14])); // ratio

				if (line.matchedIons < minMatch) {
					continue;
				}

				line.setTarget(0);
				String key = tok[0] + tok[1];
				SSM temp = ssmSet.get(key);
				if (temp == null) {
					ssmSet.put(key, line);
				} else {
					// A decoy replaces the stored target only when the target compares greater by
					// SSM.compareTo, so ties keep the target.
					if (temp.compareTo(line) > 0) {
						ssmSet.put(key, line);
					}
				}
			}
			in.close();
		}
		PrintWriter reout = new PrintWriter(new BufferedWriter(new FileWriter(resultFile)));
		reout.println("File\tIndex\tScanNo\tTitle\tPMZ\tCharge\tPeptide\tCalcMass\tSA\tQScore\t#Ions\t#Sig\tppmError\tC13\tExpRatio\tProtSites");

		if (targetFile != null) {
			BufferedReader rein = new BufferedReader(new FileReader(targetFile));
			String buf;
			while ((buf = rein.readLine()) != null) {
				String[] tok = buf.split("\t");
				if (tok.length < header_length) continue;
				if (Integer.parseInt(tok[10]) < minMatch) continue;

				SSM line = ssmSet.get(tok[0] + tok[1]);
				// Rows are written only when their key's winner has this file's target flag.
				if (line.target == 1) {
					reout.println(buf);
				}
			}
			rein.close();
		}

		if (decoyFile != null) {
			BufferedReader rein = new BufferedReader(new FileReader(decoyFile));
			String buf;
			while ((buf = rein.readLine()) != null) {
				String[] tok = buf.split("\t");
				if (tok.length < header_length) continue;
				if (Integer.parseInt(tok[10]) < minMatch) continue;

				SSM line = ssmSet.get(tok[0] + tok[1]);

				if (line.target == 0) {
					reout.println(buf);
				}
			}
			rein.close();
		}
		reout.close();

		return ssmSet.size();
	}
	
	/**
	 * Removes from rawPL, in place, every peak within fragmentTolerance of a reporter ion, the
	 * protonated tag, or precursor ions that lost the tag. The peak list must be sorted by
	 * ascending m/z.
	 */
	public static void removeReporterIons(ArrayList<RawPeak> rawPL, double peptMass, int charge, double[] removedMasses, double fragmentTolerance) {
		ArrayList<RawPeak> reporters = new ArrayList<RawPeak>();
		for (int i = 1; i < removedMasses.length; i++) {
			// In these entries, RawPeak's intensity field holds the match half-width rather than
			// an intensity.
			reporters.add(new RawPeak(removedMasses[i], fragmentTolerance));
		}
		reporters.add(new RawPeak(removedMasses[0] + 1.007276035, fragmentTolerance));
		int fragCS = 1;
		do {
			// For each fragment charge z from 1 to charge-1, this computes the ion left after the
			// tag mass is lost, plus three heavier and two lighter isotope steps of 1.00335/z. The
			// do-while runs at least once. Charge 3 gives z = 1 and 2, six windows each.
			double compItraqTag = (peptMass - removedMasses[0] + 1.007276035 * fragCS) / fragCS;
			double secondIso = compItraqTag + 1.00335 / fragCS;
			double thirdIso = secondIso + 1.00335 / fragCS;
			double forthIso = thirdIso + 1.00335 / fragCS;
			reporters.add(new RawPeak(compItraqTag, fragmentTolerance));
			reporters.add(new RawPeak(secondIso, fragmentTolerance));
			reporters.add(new RawPeak(thirdIso, fragmentTolerance));
			reporters.add(new RawPeak(forthIso, fragmentTolerance));

			for (int i = 1; i <= 2; i++) {
				reporters.add(new RawPeak(compItraqTag - i * 1.00335 / fragCS, fragmentTolerance));
			}
		} while (++fragCS < charge);

		// With both lists ascending, start only moves forward, so each window search resumes at
		// the first peak that lay above the previous window.
		Collections.sort(reporters);

		int start = 0;
		for (RawPeak rp : reporters) {
			for (int i = start; i < rawPL.size(); i++) {
				if (rawPL.get(i).mz < rp.mz - rp.it) continue;
				if (rawPL.get(i).mz > rp.mz + rp.it) {
					start = i;
					break;
				}
				// Removal shifts later peaks down, so i-- re-examines the same index.
				rawPL.remove(i--);
			}
		}
	}
	
	/**
	 * Searches each scan from ScanIterator against psplib and writes the top hit per scan to
	 * outputFile. It returns false only when the file yields no scans.
	 */
	public static boolean calrato_search(SpecLibrary psplib, String inputFile, String labelStr,
			double ppmError, double fragError, int left13C, int right13C,
			double sigCut, String outputFile) throws Exception {

		ScanIterator spectra = ScanIterator.get(inputFile);
		// On failure, no output file is created, so main leaves this input out of the merge.
		if (spectra == null || spectra.size() == 0) {
			System.out.println("Failed to read msms spectra file");
			return false;
		}
		System.out.println(inputFile + ": " + spectra.size() + " scans");

		System.out.println("Parent PPM:: " + ppmError + ", Fragment Da:: " + fragError);
		double reporterMasses[] = IsobaricTag.getReporterMasses(labelStr);
		if (reporterMasses != null) {
			System.out.println("Label Mass:: " + reporterMasses[0]);
		}

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
		int queryCount = 0;
		while (spectra.hasNext()) {
			// getNext receives the reporter masses and fragment tolerance and returns a list of
			// scans, each searched with its own charge; queryCount counts getNext calls, not
			// scans.
			ArrayList<MSMScan> chargedSpectra = spectra.getNext(reporterMasses, fragError);

			queryCount++;
			if (queryCount % 10000 == 0) {
				System.out.println("queryCount:: " + queryCount);
			}

			for (int i = 0; i < chargedSpectra.size(); i++) {
				MSMScan scan = chargedSpectra.get(i);

				// The precursor window is in Daltons, scaled from ppm by the scan's observed mass.
				double tolerance = (scan.getObservedMW() / 1000000) * ppmError;
				ArrayList<SSM> results = psplib.search(scan.getPeakList(), scan.getCharge(), scan.getObservedMW(), tolerance, fragError, left13C, right13C, scan.getTIC(), sigCut);
				if (results.size() != 0) {
					// Each row is the input path, then the scan's own fields from toString, then
					// the best SSM.
					out.printf("%s\t%s\t", inputFile, scan.toString());
					out.println(results.get(0).toString());
				}
			}
		}
		out.close();

		System.out.println("queryCount:: " + queryCount);
		// Returns true even when nothing matched, leaving an empty result file.
		return true;
	}

}
