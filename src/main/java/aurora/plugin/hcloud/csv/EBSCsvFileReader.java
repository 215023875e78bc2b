/*
 * Implements ICsvFileReader with every method empty, so running it does nothing.
 */
package aurora.plugin.hcloud.csv;

public class EBSCsvFileReader implements ICsvFileReader {

	@Override
	public void run() {

	}

	@Override
	public void readFile() {

	}

	@Override
	public void errorFile() {

	}

	@Override
	public void successFile() {

	}

}
