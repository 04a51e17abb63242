/**
 * Remembers a destination screen name from message 4096; run later sends message 4101 to that
 * screen and then calls kor.resetTo with it, so 4096 must arrive before run.
 */
public class PreloadScene extends Screen {
    String destName;

    public boolean handleMessage(int msg, int arg, Object param) {
        switch (msg) {
            case 4096:
                this.destName = ((String) param);
                break;
            case 4104:
                return true;
        }
        return false;
    }

    public void run() {
        System.out.println("run din korDestPreloader");
        Screen destination = kor.getHandler(this.destName);
        destination.handleMessage(4101, 0, null);
        kor.resetTo(this.destName, null);
    }
}
