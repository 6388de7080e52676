/*
 * Holds one call-list entry: the phone number plus an optional caller name, avatar file name and
 * checked value. The fields default to empty strings, so the one-argument constructor leaves them
 * empty rather than null.
 */
package cymelix.numberidfinder;

public class Call{
    public String callerName = "";
    public String callerPic = "";
    public String phNumber = "";
    public String checked = "";
    public Call(String phNumber) {
        this.phNumber = phNumber;
    }
    public Call(String callerName, String phNumber,String cheked,String avatar) {
        this.callerName = callerName;
        this.phNumber = phNumber;
        this.checked = cheked;
        this.callerPic = avatar;

    }

    public String getCallerName() {
        return callerName;
    }
    public String getCallerPic() {
        return callerPic;
    }

    public String getPhNumber() {
        return phNumber;
    }

    public String getChecked() {
        return checked;
    }



}
