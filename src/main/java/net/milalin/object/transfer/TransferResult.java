/*
 * Tallies a batch of transfers: setTrue counts successes, setError counts failures and clears the
 * overall flag, and error text collects in a buffer until getError reads it out.
 */
package net.milalin.object.transfer;

public class TransferResult
{
    /**
     * Starts true and stays false once setError has run, since no method sets it back.
     */
    private boolean flag = true;
    private int falseCount = 0;
    private int trueCount = 0;
    private StringBuffer error;
    public boolean getFlag()
    {
        return flag;
    }
    public void setError()
    {
        flag = false;
        ++falseCount;
    }
    public void append(String msg)
    {
        if(error == null)
        {
            error = new StringBuffer();
        }
        error.append(msg);
    }
    public void appendln(String msg)
    {
        append(msg + "\r\n");
    }
    public String getError()
    {
        String msg = "";
        if(error != null)
        {
            msg = error.toString();
        }
        // The buffer is replaced after reading, so a second call returns an empty string until
        // more text is appended.
        error = new StringBuffer();
        return msg;
    }
    public void setTrue()
    {
        ++trueCount;
    }
    public int getTrueCount()
    {
        return trueCount;
    }

    public int getFalseCount()
    {
        return falseCount;
    }
}
