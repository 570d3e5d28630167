package com.dorrotro.android;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static final int login_background = 2131230927;

		private drawable() {
		}
	}

	public static final class id {

		public static final int id_confirm_btn = 2131362141;

		public static final int lyt_bottom = 2131362228;

		public static final int tapLayoutId = 2131362532;

		public static final int transaction_content = 2131362581;

		public static final int transaction_text = 2131362585;

		private id() {
		}
	}

	public static final class layout {

		public static final int asm_core_conf_transaction = 2131558433;

		private layout() {
		}
	}

	public static final class string {
		public static final int app_name = 2131886117;
		public static final int change_payment_amount = 2131886145;
		public static final int clear_data = 2131886221;
		public static final int click_to_authorize = 2131886225;
		public static final int confirm_clear_data = 2131886227;
		public static final int manage_data = 2131886395;
		public static final int msg_toomanyattempts = 2131886514;
		public static final int select_user_title = 2131886610;
		public static final int wrong_finger_error_confirm_text = 2131886721;
		public static final int wrong_finger_error_msg = 2131886722;
		public static final int wrong_finger_error_title = 2131886723;

		private string() {
		}
	}

}
