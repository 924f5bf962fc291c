package co.evrazo.whofarted;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arm=0x7f020000;
        public static final int back=0x7f020001;
        public static final int bomba=0x7f020002;
        public static final int choose=0x7f020003;
        public static final int ic_launcher=0x7f020004;
    }
    public static final class id {
        public static final int addss=0x7f060000;
        public static final int buttonminus=0x7f06000c;
        public static final int buttonplus=0x7f06000d;
        public static final int counter=0x7f06000b;
        public static final int imageButtonArm=0x7f06000e;
        public static final int imageButtonChoose=0x7f06000f;
        public static final int linearLayout1=0x7f060001;
        public static final int linearLayout2=0x7f060004;
        public static final int linearLayout3=0x7f060007;
        public static final int relativeLayout1=0x7f06000a;
        public static final int textView1=0x7f060003;
        public static final int textView2=0x7f060006;
        public static final int textView3=0x7f060009;
        public static final int toggleButtonMotion=0x7f060002;
        public static final int toggleButtonTimer=0x7f060005;
        public static final int toggleButtonTouch=0x7f060008;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int fart1=0x7f040000;
        public static final int fart2=0x7f040001;
        public static final int fart3=0x7f040002;
        public static final int fart4=0x7f040003;
        public static final int fart5=0x7f040004;
        public static final int fart6=0x7f040005;
        public static final int fart7=0x7f040006;
        public static final int fart8=0x7f040007;
        public static final int fartburst=0x7f040008;
        public static final int fartsqueak1=0x7f040009;
        public static final int fartsqueak2=0x7f04000a;
        public static final int fartsqueak3=0x7f04000b;
        public static final int fartwav1=0x7f04000c;
        public static final int fartwav2=0x7f04000d;
        public static final int fartwav3=0x7f04000e;
        public static final int fartwav4=0x7f04000f;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
