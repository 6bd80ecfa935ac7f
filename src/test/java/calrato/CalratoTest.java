/*
 * Tests of the search end to end and in pieces: Calrato.main driven by a parameter file, X_run
 * writing one table per library, merge combining target and decoy tables, SSM ordering,
 * SpecLibrary parsing and search, and ScanIterator reading MGF blocks. Inputs are written into a
 * TemporaryFolder, and some tests also read files from an "example" folder resolved against the
 * working directory. Output printed by main is captured by swapping System.out.
 */
package calrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scaniter.MSMScan;
import scaniter.ScanIterator;

public class CalratoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String example(String name) {
		return new File("example", name).getAbsolutePath();
	}

	File write(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	static List<String> read(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	/** Runs main and returns what it printed. */
	static String main(String... args) throws Exception {
		// The old stream is restored in finally, so an exception from main cannot leave later
		// tests printing into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Calrato.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/**
	 * params.txt lands in the temporary root, so a test that passes that root as Spectra also has
	 * this non-MGF file in the folder.
	 */
	String params(String spectra) throws Exception {
		return write("params.txt", "TargetLib=" + example("target.msp"), "DecoyLib=" + example("decoy.msp"), "Spectra=" + spectra,
				"PeptTolerance=10", "FragTolerance=0.05", "C13Isotope=0,2").getPath();
	}

	@Test
	public void printsUsageWithoutParameterFile() throws Exception {
		assertTrue(main().contains("Usage"));
		assertTrue(main("-i").contains("Usage"));
	}

	@Test
	public void searchLeavesOneMergedTableBesideEachSpectraFile() throws Exception {
		File mgf = new File(tmp.getRoot(), "spectra.mgf");
		Files.copy(new File(example("spectra.mgf")).toPath(), mgf.toPath());
		// The folder also holds params.txt, which is not a spectra file.
		main("-i", params(tmp.getRoot().getPath()));

		// Three lines: the header, then one row for scan index 1 and one for index 2. Columns 1,
		// 6, 13 and 15 are Index, Peptide, C13 and ProtSites, as laid out by row() below.
		List<String> rows = read(new File(tmp.getRoot(), "spectra_calrato.tsv"));
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).endsWith("ExpRatio\tProtSites"));
		String[] target = rows.get(1).split("\t"), decoy = rows.get(2).split("\t");
		assertEquals("1 GDLpSPEEK 0 P12345:S4", target[1] + " " + target[6] + " " + target[13] + " " + target[15]);
		assertEquals("2 FAVPpSEAK 1 -", decoy[1] + " " + decoy[6] + " " + decoy[13] + " " + decoy[15]);
		assertFalse(new File(tmp.getRoot(), "spectra_target.tsv").exists());
		assertFalse(new File(tmp.getRoot(), "spectra_decoy.tsv").exists());
	}

	@Test
	public void searchStopsOnMissingParameterEmptyFolderAndUnreadableSpectra() throws Exception {
		assertTrue(main("-i", write("p.txt", "TargetLib=t.msp", "Spectra=s.mgf").getPath()).contains("'DecoyLib='"));

		File dir = tmp.newFolder("spectra");
		write("spectra/notes.txt", "BEGIN IONS");
		// The folder holds only a .txt file, which ScanIterator.isValidType rejects because it
		// checks for an .mgf suffix.
		assertTrue(main("-i", params(dir.getPath())).contains("NO Files"));

		File empty = write("spectra/empty.mgf", "");
		assertTrue(main("-i", params(empty.getPath())).contains("Failed to read msms spectra file"));
		assertFalse(new File(dir, "empty_calrato.tsv").exists());
	}

	@Test
	public void xRunWritesTopHitsAndRemovesReporterIonsForTMTpro() throws Exception {
		SpecLibrary lib = new SpecLibrary();
		lib.cSpecLibrary(example("target.msp"), true, 2, true, false);
		File plain = new File(tmp.getRoot(), "plain.tsv"), tmt = new File(tmp.getRoot(), "tmt.tsv");
		// The label "none" makes IsobaricTag.getReporterMasses return null, so this table keeps
		// every peak of each scan.
		Calrato.X_run(lib, example("spectra.mgf"), "none", 10, 0.05, 0, 2, 0.1, plain.getPath());
		Calrato.X_run(lib, example("spectra.mgf"), "TMTpro", 10, 0.05, 0, 2, 0.1, tmt.getPath());

		List<String> rows = read(plain), tmtRows = read(tmt);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("File\tIndex"));
		assertEquals("GDLpSPEEK", rows.get(1).split("\t")[6]);
		// Removing the reporter ions lowers the TIC, so the matched share of it grows.
		double ratio = Double.parseDouble(rows.get(1).split("\t")[14]), tmtRatio = Double.parseDouble(tmtRows.get(1).split("\t")[14]);
		assertTrue(tmtRatio > ratio);
	}

	static String row(int index, String peptide, String qScore, int ions, String ppm) {
		// A 16-column result row: File, Index, ScanNo, Title, PMZ and Charge, then the ten SSM
		// columns, with Index reused as ScanNo.
		return "f.mgf\t" + index + "\t" + index + "\t-\t500.000\t2\t" + peptide + "\t998.0000\t0.5\t" + qScore + "\t" + ions + "\t" + ions + "\t" + ppm + "\t0\t0.3\t-";
	}

	@Test
	public void mergeKeepsOneBestHitPerSpectrum() throws Exception {
		// Spectrum 1: D1's QScore of 0.6 beats T1's 0.5. Spectrum 2: QScore, ions and absolute ppm
		// all tie, so T2 is kept. Spectra 3 and 4 appear in only one table.
		File target = write("t.tsv", row(1, "T1", "0.5", 5, "1.00"), row(2, "T2", "0.5", 5, "1.00"), row(3, "T3", "0.5", 5, "1.00"));
		File decoy = write("d.tsv", row(1, "D1", "0.6", 5, "1.00"), row(2, "D2", "0.5", 5, "-1.00"), row(4, "D4", "0.1", 2, "1.00"));
		File out = new File(tmp.getRoot(), "m.tsv");

		// The better decoy replaces the target; on a tie the target stays.
		assertEquals(4, Calrato.merge(target.getPath(), decoy.getPath(), out.getPath()));
		List<String> rows = read(out);
		assertEquals(Arrays.asList(rows.get(0), row(2, "T2", "0.5", 5, "1.00"), row(3, "T3", "0.5", 5, "1.00"),
				row(1, "D1", "0.6", 5, "1.00"), row(4, "D4", "0.1", 2, "1.00")), rows);

		// With no target table, the three decoy rows plus the header give four lines.
		assertEquals(3, Calrato.merge(null, decoy.getPath(), out.getPath()));
		assertEquals(4, read(out).size());
	}

	@Test
	public void ssmOrdersByQScoreThenIonsThenSmallerPpmError() {
		// Each assertion isolates one tie-break level: QScore outranks ions, ions outrank ppm, and
		// then |-1| beats |2|.
		assertTrue(new SSM(0.6, 1, 9, 0, 0).compareTo(new SSM(0.5, 9, 0, 0, 0)) < 0);
		assertTrue(new SSM(0.5, 4, 0, 0, 0).compareTo(new SSM(0.5, 5, 9, 0, 0)) > 0);
		assertTrue(new SSM(0.5, 5, -1, 0, 0).compareTo(new SSM(0.5, 5, 2, 0, 0)) < 0);
	}

	SpecLibrary library() throws Exception {
		SpecLibrary lib = new SpecLibrary();
		// The peaks arrive unsorted, with a tab separator and a trailing label that the two-token
		// read ignores. ProtSites stops at the space, giving "P1:S2", and the minimum is two
		// matched ions.
		lib.cSpecLibrary(write("lib.msp", "Name: PEPTIDE/2", "MW: 1000.0", "Comment: ProtSites=P1:S2 x=1", "Num peaks: 4",
				"500 40", "200 100 \"b2\"", "300\t50", "400 5", "").getPath(), true, 2, true, false);
		return lib;
	}

	@Test
	public void searchTakesEntriesOfTheChargeInsideThe13CWindow() throws Exception {
		SpecLibrary lib = library();
		ArrayList<RawPeak> peaks = new ArrayList<RawPeak>(Arrays.asList(new RawPeak(200, 100), new RawPeak(300, 50)));
		// 5 ppm above the entry's first 13C peak. A 1.1 Da window holds it at c = 0, 1 and 2, but it
		// counts once, with the smallest error.
		double mw = 1000.0 + 1.00335 + 0.005;
		ArrayList<SSM> hits = lib.search(peaks, 2, mw, 1.1, 0.05, 0, 2, 150, 0.1);
		assertEquals(1, hits.size());
		assertEquals(1, hits.get(0).c13);
		assertEquals(5.0, hits.get(0).ppmError, 1e-6);
		assertEquals(0, lib.search(peaks, 2, mw, 0.01, 0.05, 0, 0, 150, 0.1).size());
		assertEquals(0, lib.search(peaks, 3, mw, 0.01, 0.05, 0, 2, 150, 0.1).size());
		// A negative c adds a spacing: 998.99665 + 1.00335 = 1000.0.
		assertEquals(1, lib.search(peaks, 2, 1000.0 - 1.00335, 0.01, 0.05, -1, 0, 150, 0.1).size());
		lib.clear();
		assertEquals(0, lib.search(peaks, 2, mw, 0.01, 0.05, 0, 2, 150, 0.1).size());
	}

	@Test
	public void searchScoresMatchedLibraryPeaks() throws Exception {
		SpecLibrary lib = library();
		// The most intense peak inside the window matches each library peak; 500 stays unmatched.
		ArrayList<RawPeak> peaks = new ArrayList<RawPeak>(Arrays.asList(new RawPeak(199.98, 10), new RawPeak(200.01, 100),
				new RawPeak(300.02, 50), new RawPeak(400, 5), new RawPeak(450, 145)));
		// Library peaks sort to 200(100), 300(50), 400(5), 500(40). With the cut at 10, peaks 200,
		// 300 and 500 are significant. Matches are 100, 50 and 5, so under sqrt the dot product is
		// 155, libNorm is 195 and expNorm is 155. That gives cos = √(155/195), QScore = sa × 2/3,
		// and ExpRatio = 155/310.
		SSM hit = lib.search(peaks, 2, 1000.0, 0.01, 0.05, 0, 2, 310, 0.1).get(0);
		double sa = 1 - 2 * Math.acos(Math.sqrt(155.0 / 195)) / Math.PI;
		assertEquals("PEPTIDE\t1000.0000\t" + String.format("%.4f\t%.4f", sa, sa * 2 / 3) + "\t3\t2\t0.00\t0\t0.5000\tP1:S2", hit.toString());

		peaks.remove(3);
		peaks.remove(2);
		// Only the 200 peak still matches, and one ion is below the library minimum of two.
		assertEquals(0, lib.search(peaks, 2, 1000.0, 0.01, 0.05, 0, 2, 310, 0.1).size());
	}

	@Test
	public void scanIteratorGivesOneScanPerListedCharge() throws Exception {
		// The charge line splits into 2, "", "and" and 3, and only the integers are kept. The
		// second block has no CHARGE line.
		File mgf = write("s.mgf", "BEGIN IONS", "TITLE=t1", "CHARGE=2+ and 3+", "PEPMASS=500.5 1000", "126.1277 9", "300 10", "200 5",
				"END IONS", "BEGIN IONS", "PEPMASS=600", "300 10", "END IONS");
		assertEquals(null, ScanIterator.get(write("s.txt", "BEGIN IONS").getPath()));
		ScanIterator it = ScanIterator.get(mgf.getPath());
		assertEquals(2, it.size());

		ArrayList<MSMScan> scans = it.getNext(IsobaricTag.getReporterMasses("TMTpro"), 0.05);
		assertEquals(2, scans.size());
		// No SCANS line, so ScanNo stays -1, while Index counts blocks from 1.
		assertEquals("1\t-1\tt1\t500.500\t3", scans.get(1).toString());
		assertEquals((500.5 - 1.007276035) * 3, scans.get(1).getObservedMW(), 1e-9);
		assertEquals(200, scans.get(0).getPeakList().get(0).mz, 0);
		// A TIC of 15 is 5 + 10: the 126.1277 peak, within 0.05 of the first TMTpro reporter m/z,
		// is gone, while the peaks at 200 and 300 remain.
		assertEquals(15, scans.get(0).getTIC(), 0);

		// A block without charges yields no scans. Reading the last block also closes the reader.
		assertTrue(it.getNext(null, 0.05).isEmpty());
		assertFalse(it.hasNext());
	}
}
