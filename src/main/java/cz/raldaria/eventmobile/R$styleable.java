package cz.raldaria.eventmobile;

public final class R$styleable {
    public static final int[] AuthFormView;
    public static final int[] CustomBottomSheetBehavior;
    public static final int[] GoogleDistancesView;
    public static final int[] TermsAndConditionsView;
    public static final int[] VerticalLabelView;
    public static final int TermsAndConditionsView_color = 0;
    public static final int TermsAndConditionsView_withDescription = 1;
    public static final int TermsAndConditionsView_withTitle = 2;

    static {
        AuthFormView = new int[]{2130969584};
        CustomBottomSheetBehavior = new int[]{2130968620};
        GoogleDistancesView = new int[]{2130969389};
        TermsAndConditionsView = new int[]{2130969466, 2130969595, 2130969596};
        // VerticalLabelView reads this array by position: 0 text, 1 text color, 2 text size, so
        // reordering it changes what each read gets.
        VerticalLabelView = new int[]{2130969467, 2130969494, 2130969500};
    }
}
