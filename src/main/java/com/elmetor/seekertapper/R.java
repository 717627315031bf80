package com.elmetor.seekertapper;

public final class R {
    private R() {}

    public static final class color {
        public static int c_accent = 2131034153;
        public static int c_accent_dark = 2131034154;
        public static int c_accent_dim = 2131034155;
        public static int c_bg = 2131034156;
        public static int c_blue = 2131034157;
        public static int c_border = 2131034158;
        public static int c_card = 2131034159;
        public static int c_card2 = 2131034160;
        public static int c_dim = 2131034161;
        public static int c_green = 2131034162;
        public static int c_muted = 2131034163;
        public static int c_purple = 2131034164;
        public static int c_red = 2131034165;
        public static int c_subtext = 2131034166;
        public static int c_surface = 2131034167;
        public static int c_text = 2131034168;
        public static int d_accent = 2131034175;
        public static int d_accent_dark = 2131034176;
        public static int d_accent_dim = 2131034177;
        public static int d_bg = 2131034178;
        public static int d_blue = 2131034179;
        public static int d_border = 2131034180;
        public static int d_card = 2131034181;
        public static int d_card2 = 2131034182;
        public static int d_dim = 2131034183;
        public static int d_green = 2131034184;
        public static int d_muted = 2131034185;
        public static int d_purple = 2131034186;
        public static int d_red = 2131034187;
        public static int d_subtext = 2131034188;
        public static int d_surface = 2131034189;
        public static int d_text = 2131034190;
        public static int ic_launcher_background = 2131034239;
        public static int l_accent = 2131034240;
        public static int l_accent_dark = 2131034241;
        public static int l_accent_dim = 2131034242;
        public static int l_bg = 2131034243;
        public static int l_blue = 2131034244;
        public static int l_border = 2131034245;
        public static int l_card = 2131034246;
        public static int l_card2 = 2131034247;
        public static int l_dim = 2131034248;
        public static int l_green = 2131034249;
        public static int l_muted = 2131034250;
        public static int l_purple = 2131034251;
        public static int l_red = 2131034252;
        public static int l_subtext = 2131034253;
        public static int l_surface = 2131034254;
        public static int l_text = 2131034255;
        public static int seed = 2131034926;

        private color() {}
    }

    public static final class dimen {
        public static int btn_height = 2131099730;
        public static int btn_radius = 2131099731;
        public static int btn_text = 2131099732;
        public static int card_elevation = 2131099733;
        public static int card_padding = 2131099734;
        public static int card_radius = 2131099735;
        public static int icon_lg = 2131099808;
        public static int icon_md = 2131099809;
        public static int icon_sm = 2131099810;
        public static int slider_thumb_radius = 2131100452;
        public static int slider_track_height = 2131100453;
        public static int space_2xl = 2131100454;
        public static int space_lg = 2131100455;
        public static int space_md = 2131100456;
        public static int space_sm = 2131100457;
        public static int space_xl = 2131100458;
        public static int space_xs = 2131100459;
        public static int text_2xl = 2131100460;
        public static int text_3xl = 2131100461;
        public static int text_hero = 2131100462;
        public static int text_lg = 2131100463;
        public static int text_md = 2131100464;
        public static int text_sm = 2131100465;
        public static int text_xl = 2131100466;
        public static int text_xs = 2131100467;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_sheet_handle = 2131165307;
        public static int bg_wallet_icon = 2131165308;
        public static int btn_amber = 2131165309;
        public static int btn_destructive = 2131165314;
        public static int btn_green = 2131165315;
        public static int btn_primary = 2131165316;
        public static int btn_rec_round = 2131165321;
        public static int btn_secondary = 2131165322;
        public static int cal_btn_white = 2131165323;
        public static int cal_card_white = 2131165324;
        public static int card_bg_amber = 2131165325;
        public static int card_bg_blue = 2131165326;
        public static int card_bg_default = 2131165327;
        public static int card_bg_gold = 2131165328;
        public static int card_bg_green = 2131165329;
        public static int card_bg_purple = 2131165330;
        public static int card_bg_red = 2131165331;
        public static int chip_bg = 2131165332;
        public static int ic_chevron_right = 2131165345;
        public static int ic_discord = 2131165348;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_mail_star = 2131165355;
        public static int ic_telegram = 2131165361;
        public static int ic_wallet_mwa = 2131165362;
        public static int ic_wallet_phantom = 2131165363;
        public static int ic_wallet_solflare = 2131165364;
        public static int ic_x = 2131165365;
        public static int overlay_bg = 2131165439;
        public static int overlay_btn_bg = 2131165440;
        public static int overlay_close_bg = 2131165441;
        public static int wallet_phantom = 2131165445;
        public static int wallet_seeker = 2131165446;
        public static int wallet_solflare = 2131165447;

        private drawable() {}
    }

    public static final class id {
        public static int btnAllowTapper = 2131230818;
        public static int btnBank = 2131230819;
        public static int btnBuy = 2131230820;
        public static int btnClaimSkr = 2131230821;
        public static int btnConnectWallet = 2131230822;
        public static int btnCurrCt = 2131230823;
        public static int btnCurrSkr = 2131230824;
        public static int btnCurrSol = 2131230825;
        public static int btnHandleE = 2131230826;
        public static int btnHandleN = 2131230827;
        public static int btnHandleNE = 2131230828;
        public static int btnHandleNW = 2131230829;
        public static int btnHandleOrbit = 2131230830;
        public static int btnHandleS = 2131230831;
        public static int btnHandleSE = 2131230832;
        public static int btnHandleSW = 2131230833;
        public static int btnHandleW = 2131230834;
        public static int btnInfinite = 2131230835;
        public static int btnLeaderboard = 2131230836;
        public static int btnLimitApproved = 2131230837;
        public static int btnMacroRec = 2131230838;
        public static int btnModeBank = 2131230839;
        public static int btnModeLive = 2131230840;
        public static int btnPackToggle = 2131230841;
        public static int btnPanelClassic = 2131230842;
        public static int btnPatternShotgun = 2131230843;
        public static int btnPatternSniper = 2131230844;
        public static int btnPointer0 = 2131230845;
        public static int btnPointer1 = 2131230846;
        public static int btnPointer2 = 2131230847;
        public static int btnPointer3 = 2131230848;
        public static int btnPointer4 = 2131230849;
        public static int btnProfile = 2131230850;
        public static int btnShop = 2131230851;
        public static int btnShopBack = 2131230852;
        public static int btnShopTheme = 2131230853;
        public static int btnShowTapAnim = 2131230854;
        public static int btnSlot1 = 2131230855;
        public static int btnSlot2 = 2131230856;
        public static int btnSlot3 = 2131230857;
        public static int btnSlot4 = 2131230858;
        public static int btnSpdMath = 2131230859;
        public static int btnSpdReal = 2131230860;
        public static int btnSprayDirectional = 2131230861;
        public static int btnSprayFilled = 2131230862;
        public static int btnSprayRing = 2131230863;
        public static int btnTest = 2131230864;
        public static int btnThemeToggle = 2131230865;
        public static int btnTurboToggle = 2131230866;
        public static int cardBuyWith = 2131230871;
        public static int cardDiamondOwned = 2131230872;
        public static int cardDiamondTurbo = 2131230873;
        public static int cardEnableControls = 2131230874;
        public static int cardLicenseOuter = 2131230875;
        public static int cardPack = 2131230876;
        public static int cardTurbo = 2131230877;
        public static int divBundleDisc = 2131230933;
        public static int layoutBalanceRow = 2131231010;
        public static int layoutBillingOverview = 2131231011;
        public static int layoutBundle = 2131231012;
        public static int layoutLicenseSummary = 2131231013;
        public static int layoutSkrBanner = 2131231014;
        public static int layoutTestResults = 2131231015;
        public static int layoutTurboActive = 2131231016;
        public static int layoutWalletCard = 2131231017;
        public static int llBillingRows = 2131231026;
        public static int llBundleLines = 2131231027;
        public static int llBundleTotalRows = 2131231028;
        public static int llControlsContent = 2131231029;
        public static int llLicenseTable = 2131231030;
        public static int llPackPriceStack = 2131231031;
        public static int llPointerStyles = 2131231032;
        public static int llRoot = 2131231033;
        public static int llSlots = 2131231034;
        public static int llTurboPriceStack = 2131231035;
        public static int ovBottomRow = 2131231133;
        public static int ovBtnClose = 2131231134;
        public static int ovBtnCrosshair = 2131231135;
        public static int ovBtnDragHandle = 2131231136;
        public static int ovBtnExpand = 2131231137;
        public static int ovBtnHome = 2131231138;
        public static int ovBtnInfinite = 2131231139;
        public static int ovBtnMacroRec = 2131231140;
        public static int ovBtnMinus01 = 2131231141;
        public static int ovBtnMinus1 = 2131231142;
        public static int ovBtnMinus10 = 2131231143;
        public static int ovBtnPlayStop = 2131231144;
        public static int ovBtnPlus01 = 2131231145;
        public static int ovBtnPlus1 = 2131231146;
        public static int ovBtnPlus10 = 2131231147;
        public static int ovBtnSlot1 = 2131231148;
        public static int ovBtnSlot2 = 2131231149;
        public static int ovBtnSlot3 = 2131231150;
        public static int ovBtnSlot4 = 2131231151;
        public static int ovBtnTimeBankToggle = 2131231152;
        public static int ovCollapsibleSection = 2131231153;
        public static int ovEtTapCount = 2131231154;
        public static int ovExpandedPanel = 2131231155;
        public static int ovLlSlots = 2131231156;
        public static int ovTvDelay = 2131231157;
        public static int ovTvProgress = 2131231158;
        public static int ovTvTimeBankStatus = 2131231159;
        public static int rowSprayRadius = 2131231188;
        public static int scrollRoot = 2131231198;
        public static int seekDelay = 2131231211;
        public static int seekFloaterOpacity = 2131231212;
        public static int seekHandleDistance = 2131231213;
        public static int seekHandleSize = 2131231214;
        public static int seekPack = 2131231215;
        public static int seekPointerSize = 2131231216;
        public static int seekSpd = 2131231217;
        public static int seekSprayRadius = 2131231218;
        public static int seekTurbo = 2131231219;
        public static int shopLlRoot = 2131231225;
        public static int shopScrollRoot = 2131231226;
        public static int shopShopLabel = 2131231227;
        public static int tvAllowTapperHint = 2131231313;
        public static int tvAppVersion = 2131231314;
        public static int tvBankLabel = 2131231315;
        public static int tvBoostBanner = 2131231316;
        public static int tvBundleNote = 2131231317;
        public static int tvBuyWithMain = 2131231318;
        public static int tvControlsLabel = 2131231319;
        public static int tvDelay = 2131231320;
        public static int tvDelayLabel = 2131231321;
        public static int tvDiscVal = 2131231322;
        public static int tvDtSub = 2131231323;
        public static int tvDtTitle = 2131231324;
        public static int tvFloaterOpacity = 2131231325;
        public static int tvHandleDistance = 2131231326;
        public static int tvHandleSize = 2131231327;
        public static int tvLicenceTitle = 2131231328;
        public static int tvLoopLabel = 2131231329;
        public static int tvLsLabel = 2131231330;
        public static int tvLsPrice = 2131231331;
        public static int tvMainAppName = 2131231332;
        public static int tvMainPageLabel = 2131231333;
        public static int tvMainTapCredits = 2131231334;
        public static int tvMainTimeBank = 2131231335;
        public static int tvModeDesc = 2131231336;
        public static int tvPackBonus = 2131231337;
        public static int tvPackBuyWith = 2131231338;
        public static int tvPackCoverage = 2131231339;
        public static int tvPackMain = 2131231340;
        public static int tvPackPerB = 2131231341;
        public static int tvPackRunTime = 2131231342;
        public static int tvPointerSize = 2131231343;
        public static int tvProgress = 2131231344;
        public static int tvShopAppName = 2131231345;
        public static int tvShopSkrRate = 2131231346;
        public static int tvShopTapsVal = 2131231347;
        public static int tvShopTimeBankVal = 2131231348;
        public static int tvSkrRate = 2131231349;
        public static int tvSpdDelay = 2131231350;
        public static int tvSpdLocked = 2131231351;
        public static int tvSpdSub = 2131231352;
        public static int tvSpdTph = 2131231353;
        public static int tvSprayRadius = 2131231354;
        public static int tvTapCount = 2131231355;
        public static int tvTapCountLabel = 2131231356;
        public static int tvTapLocation = 2131231357;
        public static int tvTapperSettingsLabel = 2131231358;
        public static int tvTestResultStatic = 2131231359;
        public static int tvTestResultsLabel = 2131231360;
        public static int tvTierBadge = 2131231361;
        public static int tvTurboActiveUntil = 2131231362;
        public static int tvTurboBankBalance = 2131231363;
        public static int tvTurboBonus = 2131231364;
        public static int tvTurboBuyWith = 2131231365;
        public static int tvTurboCoverage = 2131231366;
        public static int tvTurboMain = 2131231367;
        public static int tvTurboPhr = 2131231368;
        public static int tvTurboUsd = 2131231369;
        public static int tvWalletLabel = 2131231370;
        public static int tvWalletStatus = 2131231371;
        public static int walletChevronMwa = 2131231386;
        public static int walletChevronPhantom = 2131231387;
        public static int walletChevronSolflare = 2131231388;
        public static int walletDescMwa = 2131231389;
        public static int walletDescPhantom = 2131231390;
        public static int walletDescSolflare = 2131231391;
        public static int walletDiv1 = 2131231392;
        public static int walletDiv2 = 2131231393;
        public static int walletLabelMwa = 2131231394;
        public static int walletLabelPhantom = 2131231395;
        public static int walletLabelSolflare = 2131231396;
        public static int walletRowMwa = 2131231397;
        public static int walletRowPhantom = 2131231398;
        public static int walletRowSolflare = 2131231399;
        public static int walletSubtitle = 2131231400;
        public static int walletTitle = 2131231401;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_shop = 2131427357;
        public static int dialog_wallet_picker = 2131427374;
        public static int overlay_controls = 2131427434;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_description = 2131689499;
        public static int app_name = 2131689501;
        public static int permission_hint_use_seekertapper_only = 2131689633;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_SeekerTapper = 2131755128;
        public static int Theme_SeekerTapper = 2131755637;
        public static int Theme_SeekerTapper_Light = 2131755638;
        public static int WalletLogoCircle = 2131755753;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;
        public static int backup_rules = 2131886081;
        public static int data_extraction_rules = 2131886082;

        private xml() {}
    }
}
