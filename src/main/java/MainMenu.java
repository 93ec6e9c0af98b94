public final class MainMenu extends BaseRecord {

	public MainMenu() {
		// Every instance carries record type 1.
		type = (byte)1;
	}

}
