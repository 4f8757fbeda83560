package com.umeng.socialize.core;

public final class R {

	private R(){}

	public static final class drawable {
		private drawable() {
		}

		public static final int umeng_socialize_back_icon = 2131165374;
		public static final int umeng_socialize_btn_bg = 2131165375;
		public static final int umeng_socialize_copy = 2131165376;
		public static final int umeng_socialize_copyurl = 2131165377;
		public static final int umeng_socialize_delete = 2131165378;
		public static final int umeng_socialize_edit_bg = 2131165379;
		public static final int umeng_socialize_menu_default = 2131165381;
		public static final int umeng_socialize_more = 2131165382;
		public static final int umeng_socialize_share_music = 2131165383;
		public static final int umeng_socialize_share_video = 2131165384;
		public static final int umeng_socialize_share_web = 2131165385;
	}

	public static final class layout {
		private layout() {
		}
		public static final int umeng_socialize_oauth_dialog = 2131427448;
		public static final int umeng_socialize_share = 2131427449;
		public static final int socialize_share_menu_item = 2131427431;
	}

	public static final class id {
		private id() {
		}

		public static final int progress_bar_parent = 2131230952;
		public static final int root = 2131230963;
		public static final int socialize_image_view = 2131230999;
		public static final int socialize_text_view = 2131231000;
		public static final int umeng_back = 2131231060;
		public static final int umeng_del = 2131231061;
		public static final int umeng_image_edge = 2131231062;
		public static final int umeng_share_btn = 2131231063;
		public static final int umeng_share_icon = 2131231064;
		public static final int umeng_socialize_follow = 2131231065;
		public static final int umeng_socialize_follow_check = 2131231066;
		public static final int umeng_socialize_share_bottom_area = 2131231067;
		public static final int umeng_socialize_share_edittext = 2131231068;
		public static final int umeng_socialize_share_titlebar = 2131231069;
		public static final int umeng_socialize_share_word_num = 2131231070;
		public static final int umeng_socialize_titlebar = 2131231071;
		public static final int umeng_title = 2131231072;
		public static final int umeng_web_title = 2131231073;
		public static final int webView = 2131231082;
	}

	public static final class style {
		private style() {
		}

		public static final int Theme_UMDefault = 2131755480;
		public static final int umeng_socialize_popup_dialog = 2131755713;
	}

	public static final class string {
		private string() {
		}

		public static final int umeng_socialize_sharetodouban = 2131689672;
		public static final int umeng_socialize_sharetolinkin = 2131689673;
		public static final int umeng_socialize_sharetorenren = 2131689674;
		public static final int umeng_socialize_sharetosina = 2131689675;
		public static final int umeng_socialize_sharetotencent = 2131689676;
		public static final int umeng_socialize_sharetotwitter = 2131689677;
	}

}
