package cyveto.app;

public final class R {
	private R() {}
	public static final class anim {
		private anim() {}
		
		public static int slide_in_left = 0x7f01002a;
		public static int slide_in_right = 0x7f01002b;
		public static int slide_out_left = 0x7f01002c;
		public static int slide_out_right = 0x7f01002d;
	}
	public static final class array {
		private array() {}
		
		public static int operatingModes = 0x7f030000;
		public static int operating_modes = 0x7f030001;
		public static int publicationModes = 0x7f030002;
		public static int publication_modes = 0x7f030003;
	}
	public static final class color {
		private color() {}
		
		public static int active_button_color = 0x7f06001b;
		public static int active_delete_button_color = 0x7f06001c;
		public static int black = 0x7f060023;
		public static int grey = 0x7f060060;
		public static int inactive_button_color = 0x7f060063;
		public static int inactive_delete_button_color = 0x7f060064;
		public static int myGreen = 0x7f0602d4;
		public static int myRed = 0x7f0602d5;
		public static int myYellow = 0x7f0602d6;
		public static int purple_200 = 0x7f0602e1;
		public static int purple_500 = 0x7f0602e2;
		public static int purple_700 = 0x7f0602e3;
		public static int teal_200 = 0x7f0602f0;
		public static int teal_700 = 0x7f0602f1;
		public static int white = 0x7f0602f6;
	}
	public static final class drawable {
		private drawable() {}
		
		public static int ic_close = 0x7f080090;
		public static int ic_launcher_background = 0x7f080092;
		public static int ic_launcher_foreground = 0x7f080093;
		public static int ic_location = 0x7f080094;
		public static int ic_notification = 0x7f08009c;
		public static int round_green_button = 0x7f0800e5;
		public static int round_red_button = 0x7f0800e6;
		public static int round_yellow_button = 0x7f0800e7;
	}
	public static final class id {
		private id() {}
		
		public static int action_about = 0x7f090033;
		public static int action_close = 0x7f09003b;
		public static int action_peep = 0x7f090045;
		public static int action_switch_theme = 0x7f090046;
		public static int action_tutorial = 0x7f090048;
		public static int action_upload = 0x7f090049;
		public static int action_vibration = 0x7f09004a;
		public static int buttonContainer = 0x7f09006a;
		public static int checkbox = 0x7f090078;
		public static int copyUploadedFilesCheckBox = 0x7f09008d;
		public static int deleteButton = 0x7f09009a;
		public static int descriptionEditText = 0x7f09009d;
		public static int downloadButton = 0x7f0900ab;
		public static int emailEditText = 0x7f0900bc;
		public static int fileCheckBox = 0x7f0900c6;
		public static int fileNameTextView = 0x7f0900c7;
		public static int gpsLabel = 0x7f0900db;
		public static int gpsTable = 0x7f0900dc;
		public static int logFilesRecyclerView = 0x7f090105;
		public static int logToggleButton = 0x7f090106;
		public static int mainContent = 0x7f090108;
		public static int omIdEditText = 0x7f090157;
		public static int operatingModeSpinner = 0x7f09015a;
		public static int publicationModeSpinner = 0x7f090170;
		public static int scrollView = 0x7f090184;
		public static int toolbar = 0x7f0901ea;
		public static int udpLabel = 0x7f0901f6;
		public static int udpTable = 0x7f0901f7;
		public static int uploadButton = 0x7f0901fc;
		public static int uploadProgressBar = 0x7f0901fd;
		public static int userInfoEditText = 0x7f0901ff;
	}
	public static final class layout {
		private layout() {}
		
		public static int activity_main = 0x7f0c001c;
		public static int activity_upload = 0x7f0c001d;
		public static int item_log_file = 0x7f0c002e;
		public static int list_item_log_file = 0x7f0c002f;
	}
	public static final class menu {
		private menu() {}
		
		public static int menu_main = 0x7f0e0000;
	}
	public static final class mipmap {
		private mipmap() {}
		
		public static int ic_launcher = 0x7f0f0000;
		public static int ic_launcher_foreground = 0x7f0f0001;
		public static int ic_launcher_round = 0x7f0f0002;
	}
	public static final class string {
		private string() {}
		
		public static int app_name = 0x7f11001c;
	}
	public static final class style {
		private style() {}
		
		public static int MyMaterialButtonStyle = 0x7f120133;
		public static int ShapeAppearanceOverlay_MyRoundCorners = 0x7f12018e;
		public static int Theme_UDPServerApp = 0x7f12026d;
	}
	public static final class xml {
		private xml() {}
		
		public static int backup_rules = 0x7f140000;
		public static int data_extraction_rules = 0x7f140001;
		public static int filepaths = 0x7f140002;
	}
}
