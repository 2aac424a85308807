/*
 * Drives a mobile modem through AT commands on the port inherited from IpsayCommDevice, to send
 * SMS in PDU form and to read, list and delete stored messages. Commands go through sendATCommand,
 * which writes, waits and then calls readCommand. readCommand gathers a whole reply with readln,
 * and addReadQueue splits it into entries on a shared FIFO read queue. Callers then poll that
 * queue with getReadQueue for the first entry containing an expected marker such as "+CMGS" or
 * "+CPMS", so a reply read during an earlier call can still be matched later. open puts the device
 * into PDU mode, which sendMessage and the first decode attempt in readMessage expect.
 */
package net.milalin.comm.mobile;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import net.milalin.comm.IpsayCommDevice;
import net.milalin.comm.IpsayCommPort;
import net.milalin.resource.Device;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.CodeUtility;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * The communication device class with mobile
 * This class supports the basic methods of the mobile device, 
 * basic usage status monitoring:
 *     whether normal and device is in sending/receiving messages
 * basic usage method:
 *   setCommPort
 *   sendMessage
 *   readMessage, readAllMessage
 *   removeMessage, removeAllMessage
 */
public class MobileCommDevice extends IpsayCommDevice {
    /**
     * Key in the constructor's StringHash whose value, read as a long, becomes sendInterval in
     * milliseconds.
     */
    private static final String PARA_SEND_INTERVAL = "send_interval";
    
    /**
     * Used by getCommandSleep whenever commandSleep is zero or negative, which includes the unset
     * field.
     */
    public static final long DEFAULT_SLEEP = 300; //sleeping time to read the command

    /**
     * Ends every AT command line; in encodePduSendMessage it also separates the AT+CMGS length
     * from the PDU body.
     */
    public static final String AT_ENTER = "\r";

    /**
     * Reply terminators: readln, addReadQueue and the reply checks in the send, read and remove
     * methods look for these tokens.
     */
    protected static final String OK = "OK";
    protected static final String ERROR = "ERROR";
    /**
     * sendMessage waits for a queue entry containing this prefix and takes the text between it and
     * OK as the send reference.
     */
    protected static final String CMGS_RETURN = "+CMGS:"; 
    /**
     * Key looked up in the map built by getStorages to find used and total slot counts.
     */
    protected static final String SM = "SM"; //storage

    public static final String SMSTYPE_PDU = "PDU";
    public static final String SMSTYPE_TEXT = "TEXT";
    protected static final int PDU = 0;
    protected static final int TEXT = 1;
    
    /**
     * Characters per part in getPDUMessage; for example a 130-character text is sent as parts of
     * 60, 60 and 10 characters.
     */
    private static final int MAX_MESSAGE_LENGTH = 60;
    // for pdu
    private static final String PHONE_TYPE_INTER = "91";
    private static final String PHONE_TYPE_CN = "81";
    

    /**
     * Upper bound on the slots readAllMessage scans when no storage counts could be read.
     */
    private static final int DEFAULT_COUNT = 128;
    
    /**
     * How long readln keeps polling after the last non-empty chunk before it gives up; static and
     * not final, so it is shared by all instances.
     */
    private static long MAX_SLEEP = 5 * 1000;
    
    /**
     * Also used as the wait after writing each SMS part; getSendInterval turns zero or less into
     * 1000.
     */
    private long sendInterval; //send the time interval(milliseconds)
    
    /**
     * Created lazily by getReadQueues; filled only through addReadOneQueue and drained by
     * getNextReadQueue and _getReadQueue.
     */
    private Vector<String> readQueues;
    /**
     * Milliseconds sendATCommand waits after a write before reading the answer; zero or less means
     * DEFAULT_SLEEP.
     */
    long commandSleep;

    /** Creates a new instance of MobileCommDevice */
    public MobileCommDevice(Host host, StringHash parameters) {
        super(host, parameters);
        if (parameters != null) {
            // Whatever StringToLong yields is stored as is; a result of zero or less makes
            // getSendInterval fall back to 1000 ms.
            this.sendInterval = DataUtility.StringToLong(parameters.get(PARA_SEND_INTERVAL));
        }
    }
    /** Creates a new instance of MobileCommDevice */
    public MobileCommDevice(Host host, Device device) {
        super(host, device);
        if (device != null) {
            int tmpSpeed = device.getSendSpeed();
            if (tmpSpeed > 0) {
                // The send speed is treated as messages per minute: a speed of 20 gives 60000 / 20
                // = 3000 ms between sends. A speed of zero or less leaves the field at zero.
                this.sendInterval = 60*1000/device.getSendSpeed();
            }
        }
    }
    
    // see IpsayDevice interface
    @Override
    public boolean open() {
        // The setup commands are sent only after the port opens, each only if the previous write
        // succeeded. The result reflects the writes, not whether the modem answered OK.
        boolean flag = super.open();
        if (flag) {
            // Mode 0 is the PDU mode that encodePduSendMessage and decodePduReadMessage work with;
            // readMessage switches to mode 1 only briefly and then back.
            flag = sendATCommand("AT+CMGF=0" + AT_ENTER, getCommandSleep());
            if (flag) {
                flag = sendATCommand("AT+CNMI=2,1,0,1,1" + AT_ENTER, getCommandSleep());
                if (flag) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Initial the mobile device.");
                    IpsayCommPort commPort = getCommPort();
                    if (commPort != null) {
                        msg.append("[").append(commPort.getAddress()).append("]");
                    }
                    // The success message includes the port address when a port is set.
                    appendMessage(2, msg.toString(), 1);
                }
            }
        }
        return flag;
    }

    // see IpsayDevice interface
    @Override
    public void receive() {
        // Only fills the read queue; the entries stay there until a waiting method such as
        // getReadQueue or getNextReadQueue takes them.
        readCommand();
    }

    /**
     * Read the command
     * @return
     */
    protected synchronized String readCommand() {
        // The whole reply is joined into one line by readln, split into queue entries, and also
        // returned unsplit.
        String line = readln();
        addReadQueue(line);
        return line;
    }
    
    /**
     * Get the information that has been read
     * @return
     */
    public synchronized Vector<String> getReadQueues() {
        // Lazy creation means the queue exists from the first access by any reader or writer.
        if (readQueues == null) {
            readQueues = new Vector<String>();
        }
        return readQueues;
    }
    /**
     * Get the next element from the read queue
     * @return
     */
    public synchronized String getNextReadQueue() {
        String next = null;
        Vector<String> readQueues = getReadQueues();
        // Takes the oldest entry, or null when the queue is empty.
        if (readQueues != null && readQueues.size() > 0) {
            //FIFO
            next = readQueues.remove(0);
        }
        return next;
    }
    /**
     * Add a read message to the read queue
     * @param line
     */
    protected void addReadOneQueue(String line) {
        // Null and empty lines are dropped, so the queue never holds empty entries.
        if (line != null && line.length() > 0) {
            Vector<String> readQueue = getReadQueues();
            if (readQueue != null) {
                readQueue.add(line);
            }
        }
    }
    /**
     * Delete the queue of read already have message
     * @param message
     * @return
     */
    public String getReadQueue(String message) {
        // Polls for up to 30 seconds by the host clock. Each round reads one more reply, searches
        // the queue, and sleeps 500 ms even when a match was found. The result is null on timeout
        // or when the thread is interrupted. The method holds no lock itself, so other
        // synchronized calls can run between rounds.
        long time = getHost().currentTimeMillis();
        long endTime = time + 30*1000;
        String reply = null;
        while (reply == null && time < endTime && !Thread.currentThread().isInterrupted()) {
            // Read again to confirm a special situation, 
            //     receive the short message and return information in the same position.
            readCommand(); 
            // A matching entry is removed from the queue, so each reply is consumed by exactly one
            // waiter.
            reply = _getReadQueue(message);
            sleep(500);
            time = getHost().currentTimeMillis();
        }
        return reply;
    }
    
    private String _getReadQueue(String message) {
        // Scans from the oldest entry and takes the first one containing the text anywhere; the
        // remaining entries keep their order.
        for (int i=0; i<getReadQueues().size(); i++) {
            String entry = getReadQueues().get(i);
            if (entry != null && entry.indexOf(message) >= 0) {
                return getReadQueues().remove(i); // Delete the first element obtained
            }
        }
        return null;
    }    
 
    @Override
    protected synchronized String readln() {
        // Collects successive chunks from the inherited readln into one string, changing line
        // breaks to spaces. A reply whose first chunk starts with "AT" is treated as an echoed
        // command, so reading continues until OK appears, so that the whole answer is taken at
        // once.
        String message = super.readln();
        StringBuilder reply = new StringBuilder();
        boolean isEnd = false;
        if (message != null && message.length() > 0 && message.startsWith("AT")) {
            isEnd = true;
        }
        
        long end = getHost().currentTimeMillis();
        // The loop continues while chunks keep arriving, or while an echoed command still lacks OK
        // after its first character. It stops as soon as ERROR appears after the first character
        // of the reply.
        while (((message != null && message.length() > 0) 
                || (isEnd && reply.indexOf(OK) <= 0))
                && reply.indexOf(ERROR) <= 0) {
            if (message == null || message.isEmpty()) {
                long now = getHost().currentTimeMillis();
                // After MAX_SLEEP (5 s) with only empty reads since the last data, the reply
                // gathered so far is returned.
                if (end + MAX_SLEEP < now) { //maximum time to read the data
                    break;
                }
            } else {
                // Flattening CR and LF lets a multi-line answer become one string; addReadQueue
                // later splits it again at AT, OK, ERROR and '+' markers.
                message = message.replaceAll("\n", " ");
                message = message.replaceAll("\r", " ");
                message = message.trim();
                reply.append(message);
                // Each non-empty chunk restarts the 5 s window, so a slow but steady reply is not
                // cut off.
                end = getHost().currentTimeMillis(); //re-set the end time
            }
            // The pause between chunks comes from the inherited getReadSleep.
            sleep(getReadSleep());
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            message = super.readln();
        }
        return reply.toString();
    }
    /**
     * Send a command to the mobile device
     * @param command
     */
    protected synchronized boolean sendATCommand(String command, long sleep) {
        // true only means the bytes were written; the modem's answer is not checked here but left
        // on the queue for getReadQueue.
        boolean flag = false;
        if (command != null && command.length() > 0) {
            if (write(command.getBytes(), true)) {
                // A negative wait becomes 30 ms; zero is kept, so the answer is read immediately.
                if (sleep < 0) {
                    sleep = 30;
                }
                // The pause gives the device time to answer before readCommand, so the answer to
                // this command is queued together rather than being mixed into the next command's
                // reply.
                sleep(sleep);
                // At this time read the return information, 
                //      in order to prevent a command line contains multiple commands the interference of these information
                readCommand();
                flag = true;
            }
        }
        return flag;
    }
    
    /**
     * Send a message to multiple contact,
     * you can send many short messages,
     * for each one as long as the send time interval after each sent
     * @param mobiles
     * @param message
     * @return send return information
     */
    public String[] sendMessage(String[] mobiles, String message) {
        // replies[j] holds the result for mobiles[j]; the result is null when the array is null or
        // empty.
        String[] replies = null;
        if (mobiles != null && mobiles.length > 0) {
            replies = new String[mobiles.length];
            for (int j=0; j<mobiles.length; j++) {
                replies[j] = sendMessage(mobiles[j], message);
            }
            return replies;
        }
        return replies;
    }
    // see IpsayCommDevice interface
    public String sendMessage(String phone, String text) {
        // Splits the text into parts, encodes each part as a PDU, sends it, and waits for a
        // "+CMGS:" reply. The result is the reference from the first part's reply, or null if that
        // part was not confirmed with OK.
        String reply = null;
        if (phone != null && phone.length() > 0) {
            if (text != null && text.length() > 0) {
                Vector<String> msgs = getPDUMessage(text);
                if (msgs != null && msgs.size() > 0) {
                    for (int i=0; i<msgs.size(); i++) {
                        String message = (String) msgs.get(i);
                        // The text length serves as the concatenation id, the same for every part
                        // of one text; encodePduSendMessage reduces it modulo 100 when it exceeds
                        // 100, so a 130-character text uses id 30.
                        int id = text.length();
                        String code = encodePduSendMessage(id, phone, message, (i + 1), msgs.size());
                        if (code != null && !code.isEmpty()) {
                            // Using sendInterval as the post-write wait spaces the parts and the
                            // messages apart.
                            sendATCommand(code, getSendInterval());
                            String replyCode = getReadQueue(CMGS_RETURN);
                            if (replyCode != null) {
                                replyCode = replyCode.trim();
                                if (replyCode.endsWith(OK)) {
                                    int index = replyCode.indexOf(CMGS_RETURN);
                                    if (index >= 0) {
                                        // For the reply "+CMGS: 12 OK", this cut gives " 12 ",
                                        // which becomes "12" after trimming.
                                        replyCode = replyCode.substring(index + CMGS_RETURN.length(), replyCode.indexOf(OK));
                                        // Only the first part's reference is kept; later parts are
                                        // still sent, but their references are discarded.
                                        if (i == 0 && replyCode != null) {
                                            reply = replyCode.trim();
                                        }
                                    }
                                } else if (replyCode.endsWith(ERROR)) {
                                    // Blocks the calling thread for 600000 ms (ten minutes); the
                                    // loop then goes on with the next part.
                                    sleep(600*1000); // wait 10 minutes after an error
                                }
                            }
                        }
                    }
                }
            }
        }
        return reply;
    }
    
    // see IpsayCommDevice interface
    public ReceivedMessage readMessage(int num) {
        // Reads slot num in PDU mode first. If that reply ends in OK but cannot be decoded, the
        // slot is read again in text mode. The result is null for num of zero or less, a reply
        // without OK, or a failed decode.
        ReceivedMessage message = null;
        if (num > 0) {
            String reply = readATMessage(num);
            if (reply != null && reply.trim().endsWith(OK)) {
                // decodePduReadMessage returns null for any data coding other than "08", which
                // triggers the text-mode fallback.
                message = decodePduReadMessage(reply);
                if (message == null) {
                    if (sendATCommand("AT+CMGF=1" + AT_ENTER, getCommandSleep())) { // AT+CMGF=1
                        reply = readATMessage(num);
                        message = decodeTextReadMessage(reply);
                    }
                    // PDU mode is restored even when the switch to text mode failed, so later
                    // sends keep working.
                    sendATCommand("AT+CMGF=0" + AT_ENTER, getCommandSleep()); // AT+CMGF=0
                }
                if (message != null) {
                    // Records the storage slot, so a caller can pass it to removeMessage.
                    message.setNumber(num);
                }
            }
        }
        return message;
    }
    
    private String readATMessage(int num) {
        // The answer is taken from the first queue entry containing "+CMGR", which is either the
        // echoed command or the unsolicited line.
        String command = "AT+CMGR=" + num + AT_ENTER;
        sendATCommand(command, getCommandSleep());
        return getReadQueue("+CMGR");
    }
    // see IpsayCommDevice interface
    public ReceivedMessage[] readAllMessage(int skip, int count) {
        // Uses the "SM" storage counts to limit the scan. An empty slot raises count by one, so a
        // fixed number of used slots is still collected, up to the total space. Example: used 3,
        // total 20, slot 2 empty: slots 1 to 4 are read.
        ReceivedMessage[] mrss = null;
        Vector<ReceivedMessage> vObs = new Vector<ReceivedMessage>();
        Hashtable<String, Storage> hash = getStorages();
        if (hash != null && !hash.isEmpty()) {
            Storage storage = hash.get(SM);
            if (storage != null) {
                int total = storage.getUsedSpace();
                // count is capped at the used count, so a large request cannot read beyond the
                // filled slots except by the empty-slot extension.
                if(count > total) {
                    count = total;
                }
                for (int i = 1 + skip; i <= count; i++) {
                    if (i <= storage.getTotalSpace()) {
                        ReceivedMessage mrs = readMessage(i);
                        if (mrs != null) { //Only one message is not empty, and total++
                            vObs.add(mrs);
                        } else {
                            count++;
                        }
                    }
                }
            }
        } else {
            // When the storage query fails or gives an empty map, count is capped at
            // DEFAULT_COUNT.
            if (count > DEFAULT_COUNT) {
                count = DEFAULT_COUNT;
            }
            int i = 1 + skip;
            ReceivedMessage obj = null;
            // The do-while reads slot skip+1 at least once and stops when ++i reaches count, so
            // the last slot read is count-1; for example skip 0 and count 5 read slots 1 to 4.
            do {
                obj = readMessage(i);                
                if (obj != null) {
                    vObs.add(obj);
                }
            } while(++i < count);
        }
        // When nothing was read the result is null, not an empty array.
        if (vObs.size() > 0) {
            mrss = new ReceivedMessage[vObs.size()];
            for (int i = 0; i < vObs.size(); i ++) {
                mrss[i] = (ReceivedMessage) vObs.get(i);
            }
            return mrss;
        }
        return mrss;
    }

    // see IpsayCommDevice interface
    public boolean removeAllMessage() {
        // The result is only the outcome of the last removeMessage call, not of all of them.
        boolean flag = false;
        Hashtable<String, Storage> hash = getStorages();
        if (hash != null) {
            Storage storage = hash.get(SM);
            if (storage != null) {
                int count = storage.getUsedSpace();
                // A failed delete raises count by one, as in readAllMessage; slots beyond
                // getTotalSpace are skipped. Example: used 2, total 20, slot 1 fails: slots 1 to 3
                // are tried.
                for (int i = 1; i <= count; i ++) {
                    if (i <= storage.getTotalSpace()) {
                        flag = removeMessage(i);
                        if (!flag) { //Did not succeed, total++
                            count ++;
                        }
                    }
                }
            }
        } else {
            // Reached only when getStorages returns null; slots 1 to 127 are tried. A non-null map
            // without "SM" removes nothing.
            int i = 1;
            do {
                flag = removeMessage(i);
            } while(++i < 128);
        }
        return flag;
    }
    // see IpsayCommDevice interface
    public boolean removeMessage(int num) {
        boolean flag = false;
        if (num > 0) { 
            // Success needs a queue entry containing "+CMGD" that ends with OK, normally the
            // echoed command together with its answer.
            sendATCommand("AT+CMGD=" + num + AT_ENTER, getCommandSleep());
            String reply = getReadQueue("+CMGD");
            if (reply != null && reply.trim().endsWith(OK)) {
                flag = true;
            }
        }
        return flag;
    }
    // see IpsayCommDevice interface
    protected Hashtable<String, Storage> getStorages() {
        Hashtable<String, Storage> storages = null;
        // Parses a reply such as `+CPMS: "SM",2,20,"SM",2,20,"SM",2,20`. The text after the colon
        // is split on commas into triples of name, first count and second count, and each triple
        // is mapped by the unquoted name. The result is null when the reply lacks OK or a colon.
        sendATCommand("AT+CPMS?"+ AT_ENTER, getCommandSleep());
        String reply = getReadQueue("+CPMS");
        if (reply != null && reply.trim().endsWith(OK)) {
            int index = reply.indexOf(":");
            if (index >= 0 && index + 1 < reply.length()) {
                reply = reply.substring(index + 1);
                Vector<String> vector = DataUtility.StringToVector(reply, ",");
                if (vector != null && vector.size() > 0) {
                    storages = new Hashtable<String, Storage>();
                    // Moves in steps of three; a triple whose first item is not quoted gives a
                    // null name from removeQuote and is skipped.
                    for (int i = 0; i < vector.size(); i = i + 3) {
                        if (vector.get(i) != null) {
                            String storageName = removeQuote((String) vector.get(i));
                            if (storageName != null && storageName.length() > 0
                                    && vector.get(i + 1) != null 
                                    && vector.get(i + 2) != null) {
                                storages.put(storageName, new Storage(
                                        DataUtility.StringToInt((String) vector.get(i + 1)), 
                                        DataUtility.StringToInt((String) vector.get(i + 2))
                                ));
                            }
                        }
                    }
                }
            }
        }
        return storages;
    }
    /**
     * Get the total number of current short message device used
     * @param sms
     * @return
     */
    protected int getMessageCount(String sms) {
        // -1 means no storage name, a failed storage query, or a name not in the reply; otherwise
        // the result is that storage's used count.
        int count = -1;
        if (sms != null && sms.length() > 0) {
            Hashtable<String, Storage> storages = getStorages();
            if (storages != null) {
                Storage stor = (Storage) storages.get(sms);
                if (stor != null) {
                    count = stor.getUsedSpace();
                }
            }
        }
        return count;
    }
    // see IpsayCommDevice interface
    public boolean check(Host host, MessageListener listener) {
        // Sends a bare "AT" and reports success when any queue entry containing OK arrives within
        // getReadQueue's 30 s, even one left over from an earlier command.
        boolean flag  = false;
        String command = "AT" + AT_ENTER;
        if(listener != null) {
            // Each step is reported to the listener, when one is given, for display.
            listener.appendln("1、" + command);
        }
        sendATCommand(command, getCommandSleep());
        String answer = getReadQueue(OK);
        if (answer != null && answer.length() > 0) {
            if(listener != null) {
                listener.appendln("return - " + answer);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Only a string starting with a quote yields a result: "\"SM\"" becomes "SM", while an
     * unquoted value such as "12" yields null.
     */
    protected String removeQuote(String quoted) {
        String relay = null;
        if (quoted != null) {
            quoted = quoted.trim();
            if (quoted.startsWith("\"")) {
                if (quoted.length() > 1) {
                    relay = quoted.substring(1);
                    if (relay != null && relay.endsWith("\"")) {
                        if (relay.length() > 1) {
                            relay = relay.substring(0, relay.length() - 1);
                        }
                    }
                }
            }
        }
        return relay;
    }    
    
    // {{ methods for pdu message type
    /**
     * Send PDU format is encoded into mobile messages can send messages
     * @param id
     * @param phone
     * @param msg
     * @param i
     * @param total
     * @return
     */
    private String encodePduSendMessage(int id, String phone, String msg, int i, int total) {
        // Builds the full send sequence: "AT+CMGS=" with the octet count, AT_ENTER, then "00", the
        // hex PDU, the 0x1A character and CRLF. An empty string means the phone, the part or its
        // encoding was empty.
        StringBuilder code = new StringBuilder();
        if (phone != null && !phone.isEmpty()) {
            if (msg != null && !msg.isEmpty()) {
                String pduMsg = encodePduMessage(msg);
                if (pduMsg != null && !pduMsg.isEmpty()) {
                    int pduMsgLen = pduMsg.length();
                    code.append("AT+CMGS=");
                    StringBuilder code2 = new StringBuilder();
                    if (total > 1) {
                        // The leading octet depends on whether the text was split into several
                        // parts.
                        code2.append("71");
                    } else {
                        code2.append("31");
                    }
                    code2.append("00");
                    // The destination is written as a two-digit length, a type octet, and then the
                    // digits with each pair swapped.
                    String encodeMobile = getMobileNumberEncoding(phone);
                    code2.append(encodeMobile);
                    code2.append("0008");
                    if (total > 1) {
                        code2.append("00");
                        // The length counts the message octets plus 6 for the header that follows:
                        // "050003" and then id, total and i as one octet each.
                        code2.append(toHexString((pduMsgLen / 2 + 6)));
                        code2.append("050003");
                        if (id > 100) {
                            id %= 100;
                        }
                        code2.append(toHexString(id));
                        code2.append(toHexString(total));
                        code2.append(toHexString(i));;
                    } else {
                        code2.append("00");
                        code2.append(toHexString(pduMsgLen / 2));
                    }
                    code2.append(pduMsg);
                    String encode2 = code2.toString();
                    // The count covers encode2 only, not the "00" added after AT_ENTER. Example:
                    // part "0123456789" (40 hex digits) to "13800": 2+2+10+4+2+2+40 = 62 digits,
                    // so "AT+CMGS=31".
                    code.append(encode2.length() / 2);
                    code.append(AT_ENTER);
                    code.append("00");
                    code.append(encode2);
                    // The Ctrl-Z character (0x1A) ends the modem's PDU input and submits the
                    // message.
                    code.append((char) 0x1A);
                    code.append("\r\n");
                }
            }
        }
        return code.toString();
    }
    /**
     * Message decoding pdu mode
     * @param code
     * @return
     */
    private ReceivedMessage decodePduReadMessage(String code) {
        // Takes the text after the last comma and before OK, such as "24 0791...". The number
        // before the space is the PDU length in octets, so only the last 48 hex digits are kept,
        // which drops the leading service-centre part. Sender, data coding, time and content are
        // then read in order. The result is null for a non-"08" coding.
        if (code != null && !code.isEmpty()) {
            ReceivedMessage message = null;
            int index = code.lastIndexOf(",");
            if (index >= 0) {
                if (index + 1 < code.length()) {
                    code = code.substring(index + 1);
                    if (code != null) {
                        index = code.indexOf(OK);
                        if (index > 0) {
                            code = code.substring(0, index).trim();
                            index = code.indexOf(" ");
                            if (index > 0) {
                                // The number before the space counts octets, so it is doubled to
                                // select hex digits from the end.
                                code = code.substring(code.length() - DataUtility.StringToInt(code.substring(0, index)) * 2);
                                if (code != null && code.length() > 2) {
                                    code = code.substring(2);
                                    // The sender length counts digits; an odd count is rounded up
                                    // because the encoded form pads with F, so 11 digits take 12
                                    // hex characters.
                                    int mobileLen = DataUtility.StringToInt(code.substring(0, 2), 16);
                                    code = code.substring(2);
                                    // skip the number type
                                    code = code.substring(2);
                                    if(mobileLen % 2 != 0) {
                                        mobileLen ++;
                                    }
                                    if (code.length() >= mobileLen) {
                                        message = new ReceivedMessage();
                                        String phone = GetMobileNumberDecoding(code.substring(0, mobileLen));
                                        if (phone != null) {
                                            message.setPhone(phone);
                                        }
                                        code = code.substring(mobileLen);
                                        code = code.substring(2); // protocol identifier
                                        String type = code.substring(0, 2);
                                        if (type != null && type.length() > 0) {
                                            // Only data coding "08" is handled, with content read
                                            // as 4-hex-digit units by messageDecoding.
                                            if (type.equals("08")) {
                                                code = code.substring(2);
                                                // Year month day
                                                long time = pduToLongTime(code.substring(0, 12));
                                                if (time > 0) {
                                                    message.setTime(time);
                                                }
                                                code = code.substring(12);
                                                code = code.substring(2); // time zone
                                                // The user-data length is given in octets and is
                                                // doubled to get hex digits; content shorter than
                                                // that is left unset.
                                                int contentLen = DataUtility.StringToInt(code.substring(0, 2), 16) * 2;
                                                code = code.substring(2);
                                                if (contentLen <= code.length() 
                                                        || contentLen <= code.length() - 1) { 
                                                    String msg = messageDecoding(code.substring(0, contentLen));
                                                    if (msg != null) {
                                                        // Restores CRLF where encodePduMessage collapsed it
                                                        // to a single CR.
                                                        msg = msg.replaceAll("\r", "\r\n");
                                                        message.setContent(msg);
                                                    }
                                                }
                                            } else {
                                                // Other information types, such as Information Type: 44
                                                return null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return message;
        }
        return null;
    }
    
    // }}
    
    // {{ methods for text message type 
    /**
     * Decode the text mode
     * <pre>
     * +CMGR: "REC UNREAD","[number]","","yy/MM/dd,HH:mm:ss+zz"
     * [space] [gave up]
     * [message text]
     * [line feed]OK[line feed]
     * </pre>
     * @param code
     * @return
     */
    private ReceivedMessage decodeTextReadMessage(String code) {
        // Walks the fields of a text-mode reply: the text after the first colon is cut at
        // successive commas into state, number and an ignored field. The rest is split on quotes
        // into date and content. The result is null when the reply contains no OK.
        if (code != null && code.indexOf(OK) >= 0) {
            ReceivedMessage messageStructure = null;
            int index = code.indexOf(":");
            if (index >= 0) {
                if (index + 1 < code.length()) {
                    code = code.substring(index + 1);
                    String[] delimString = delim(code);
                    if (delimString != null && delimString.length >= 2) {
                        messageStructure = new ReceivedMessage();
                        
                        String state = removeQuote(delimString[0]);
                        if (state != null) {
                            messageStructure.setState(state);
                        }
                        
                        delimString = delim(delimString[1]);
                        if (delimString != null && delimString.length >= 2) {
                            String number = removeQuote(delimString[0]);
                            if (number != null) {
                                // A leading "+86" is dropped so that text-mode numbers match the
                                // PDU path, where GetMobileNumberDecoding drops "86".
                                if (number.startsWith("+86")) {
                                    if (number.length() > 3) {
                                        number = number.substring(3);
                                    }
                                }
                                messageStructure.setPhone(number);
                            }
                            
                            delimString = delim(delimString[1]);
                            if (delimString != null && delimString.length >= 2) {
                                // The date itself contains a comma, which is why it is taken from
                                // the quote split instead of another delim call.
                                Vector<String> vText = DataUtility.StringToVector(delimString[1], "\"");
                                if (vText != null && vText.size() >= 2) {
                                    String str = vText.get(0);
                                    if (str != null && !str.isEmpty()) { // Gets the date
                                        messageStructure.setTime(textToLongTime(str));
                                    }
                                    str = vText.get(1);
                                    if (str != null && !str.isEmpty()) { // Get the content
                                        if (str.endsWith(OK)) {
                                            // A trailing OK and the whitespace before it are cut
                                            // from the content.
                                            str = str.substring(0, str.indexOf(OK)).trim();
                                        }
                                        messageStructure.setContent(str);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return messageStructure;
        }
        return null;
    }
    /**
     * Splits at the first comma only. The array always has two slots and the second stays null
     * when there is no comma; delim(null) returns null, which ends the caller's nested parsing.
     */
    private String[] delim(String text) {
        String[] parts = null;
        if (text != null) {
            parts = new String[2];
            int index = text.indexOf(",");
            if (index >= 0) {
                parts[0] = text.substring(0, index);
                parts[1] = text.substring(index + 1);
            } else {
                parts[0] = text;
            }
        }
        return parts;
    }
    /**
     * Gets the date be converted to milliseconds
     * @param code may end with a time zone after a plus sign
     * @return
     */
    private long textToLongTime(String code) {
        // For "yy/MM/dd,HH:mm:ss+zz", slashes become dashes and the time runs up to the first '+',
        // so the zone is ignored. The result is 0 when there is no comma after the first character
        // or when the date fails to parse.
        long time = 0;
        if (code != null && !code.isEmpty()) {
            int dateIndex = code.indexOf(",");
            if (dateIndex > 0) {
                if (dateIndex + 1 < code.length()) {
                    String strDate = code.substring(0, dateIndex).trim();
                    strDate = strDate.replaceAll("/", "-");
                    int timeIndex = code.indexOf("+");
                    String strTime = "";
                    if (timeIndex > 0) {
                        strTime = code.substring(dateIndex + 1, timeIndex).trim();
                    } else {
                        strTime = code.substring(dateIndex + 1).trim();
                    }
                    Date date = DataUtility.StringToDate(strDate + " " + strTime, "yy-MM-dd HH:mm:ss");
                    if (date != null) {
                        time = date.getTime();
                    }
                }
            }
        }
        return time;
    }
    /**
     * Gets the date is converted into milliseconds in PDU mode
     * @param code 
     * @return
     */
    private long pduToLongTime(String code) {
        long time = 0;
        // Decoding swaps each digit pair, so "21" becomes "12"; the 12 digits are then read as yy,
        // MM, dd, HH, mm and ss.
        code = Decoding(code);
        if (code != null && code.length() >= 12) {
            String strTime = code.substring(0, 2) + "-" 
                + code.substring(2, 4)  + "-" 
                + code.substring(4, 6)  + " " 
                + code.substring(6, 8)  + ":" 
                + code.substring(8, 10) + ":" 
                + code.substring(10, 12);
            Date date = DataUtility.StringToDate(strTime, "yy-MM-dd HH:mm:ss");
            if (date != null) {
                time = date.getTime();
            }
        }
        return time;
    }
    // }}
    
    /**
     * Encoding number for pdu mode
     * @param value
     * @return
     */
    protected String encoding(String value) {
        // Swaps each digit pair after padding an odd length with F: "13800" becomes "13800F" and
        // then "3108F0". Empty or null input gives "".
        StringBuilder code = new StringBuilder();
        if (value != null && !value.isEmpty()) {
            if ((value.length() & 1) == 1) {
                value += "F";
            }
            for (int i=0; i<value.length(); i += 2) {
                code.append(value.substring(i + 1, i + 2))
                    .append(value.substring(i, i + 1));
            }
        }
        return code.toString();
    }
    /**
     * Digital decoding pdu mode
     * @param code
     * @return
     */
    public static String Decoding(String code) {
        // Reverses encoding: "3108F0" swaps back to "13800F", and the trailing F is removed to
        // give "13800". An odd-length input keeps its last character unswapped.
        String result = null;
        if (code != null) {
            result = "";
            for (int i=1; i<code.length(); i += 2) {
                result += code.substring(i, i + 1)
                    + code.substring(i - 1, i);
            }
            if (code.length() % 2 == 1) {
                result += code.charAt(code.length() - 1);
            }
            if (result.endsWith("F")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
        return result;
    }
    
    /**
     * Always yields two lowercase hex digits for non-negative input: 5 gives "05", and 300 ("12c")
     * keeps only the low byte, "2c".
     */
    private String toHexString(int number) {
        String hex = Integer.toHexString(number);
        if (hex != null && hex.length() > 0) {
            if (hex.length() > 2) { // Take the number of two
                hex = hex.substring(hex.length() - 2, hex.length());
            } else if (hex.length() < 2) {
                hex = "0" + hex;
            }
        }
        return hex;
    }
    /**
     * Short message to send to display the number of information
     * @param number
     * @return
     */
    private String getMobileNumberEncoding(String number) {
        // With "+86" only the plus is dropped, so the 86 stays in the digits: "+8613800" becomes
        // length "07", PHONE_TYPE_INTER and "683108F0".
        StringBuilder code = new StringBuilder();
        if (number != null) {
            String type = PHONE_TYPE_CN;
            if (number.startsWith("+86")) {
                number = number.substring(1);
                type = PHONE_TYPE_INTER;
            }
            if (number.length() > 0) {
                code.append(toHexString(number.length()));
                code.append(type);
                code.append(encoding(number));
            }
        }
        return code.toString();
    }
    /**
     * Decoding mobile phone number in pdu format message
     * @param code
     * @return
     */
    public static String GetMobileNumberDecoding(String code) {
        // Drops a leading "86" after un-swapping, so PDU numbers come back without that prefix.
        String number = null;
        if (code != null) {
            number = Decoding(code);
            if (number.startsWith("86")) {
                number = number.substring(2);
            }
        }
        return number;
    }
    /**
     * Divide the message into one or more by <code>MAX_MESSAGE_LENGTH</code>
     * @param message
     * @return
     */
    private Vector<String> getPDUMessage(String message) {
        // Cuts into MAX_MESSAGE_LENGTH-character pieces in order, with any remainder last; empty
        // or null input gives an empty vector.
        Vector<String> vMsg = new Vector<String>();
        if (message != null && !message.isEmpty()) {
            while (message.length() > MAX_MESSAGE_LENGTH) {
                String part = message.substring(0, MAX_MESSAGE_LENGTH);
                vMsg.add(part);
                message = message.substring(MAX_MESSAGE_LENGTH);
            }
            if (message != null && !message.isEmpty()) {
                vMsg.add(message);
            }
            return vMsg;
        }
        return vMsg;
    }
    /**
     * Encoding message pdu mode
     * @param message
     * @return
     */
    private String encodePduMessage(String message) {
        StringBuilder encode = new StringBuilder();
        if (message != null) {
            if (message.length() > 0) {
                // A CRLF pair is collapsed to a single CR so it costs one unit;
                // decodePduReadMessage expands CR again.
                message = message.replaceAll("\r\n", "\r");
                for (int i=0; i<message.length(); i++) {
                    String code = getCharacterEncoding(message.substring(i, i + 1));
                    if (code != null && code.length() > 0) {
                        encode.append(code);
                    }
                }
            }
        }
        return encode.toString();
    }
    
    private String getCharacterEncoding(String character) {
        String code = null;
        if (character != null && character.length() == 1) {
            // Characters taking one byte in GBK go through URL encoding with the '%' removed and
            // are left-padded to four digits, so a result of "%0D" becomes "000D". Other
            // characters come from a hex entity with its wrapper removed, so "&#xF36A;" gives
            // "F36A".
            if (character.getBytes(Charset.forName("GBK")).length == 1) {
                code = CodeUtility.StringToURL(character);
                if (code != null && code.length() > 0) {
                    if (code.startsWith("%")) {
                        code = code.substring(1);
                    }
                    for (int i=code.length(); i<4; i++) {
                        code = "0" + code;
                    }
                    return code;
                }
            } else {
                code = CodeUtility.StringToUnicode(character);
                if (code != null && code.length() > 0) { // &#xF36A;
                    if (code.startsWith("&#x") 
                                || code.startsWith("&#X")) {
                        code = code.substring(3);
                    }
                    if (code.endsWith(";")) {
                        code = code.substring(0, code.length() - 1);
                    }
                }
            }
        }
        return code;
    }
    /**
     * Message decoding pdu mode
     * @param code
     */
    private String messageDecoding(String code) {
        StringBuilder message = new StringBuilder();
        if (code != null && !code.isEmpty()) {
            // Pads the hex text to a multiple of four with zeros before splitting it into 4-digit
            // units: 10 digits become 12.
            int i = code.length() % 4;
            if (i > 0) {
                i = 4 - i;
            }
            for (; i>0; i--) {
                code += "0";
            }
            for (int j=0; j<code.length(); j += 4) {
                // Each unit is wrapped as a hex entity for UnicodeTransformCode and the results
                // are concatenated.
                message.append(CodeUtility.UnicodeTransformCode("&#x" + code.substring(j, j + 4) + ";", 11));
            }
        }
        return message.toString();
    }

    /**
     * An interrupt is logged, not rethrown, and the thread's interrupted status is set again, so
     * the waiting loops end.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            StringBuilder error = new StringBuilder();
            error.append("Sleep error! - ");
            if (e != null) {
                error.append(e.getMessage());
            }
            appendMessage(4, error.toString(), 2);
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Splits one flattened reply into queue entries. A line containing a standalone AT is cut just
     * after its first OK or ERROR; a line starting with '+' is cut before the next unquoted '+'.
     * The remainder is queued first through recursion, then the head, so later pieces end up ahead
     * of the head in the queue.
     */
    protected void addReadQueue(String line) {
        if (line != null && !line.isEmpty()) {
            line = line.trim();
            int length = -1;
            int at = getATIndex(line);
            if (at >= 0) {
                int ok = line.indexOf(OK);
                int error = line.indexOf(ERROR);
                // OK or ERROR at index 0 does not count as a cut point; when both occur, the
                // earlier one wins.
                if (ok > 0) {
                    if (error < 0 || ok < error) {
                        length = ok + OK.length();
                    } else {
                        length = error + ERROR.length();
                    }
                } else if (error > 0) {
                    length = error + ERROR.length();
                }
            } else if (line.startsWith("+")) {
                // In this branch no AT was found, so the cut always falls just before the next '+'
                // outside quotes, keeping the leading '+' in the head.
                String rest = line.substring(1);
                int plus = getPlusIndex(rest);
                if (plus > 0) {
                    if (at < 0 || plus < at) {
                        length = plus + 1;
                    } else {
                        length = at + 1;
                    }
                } else if (at > 0) {
                    length = at + 1;
                }
            }
            // A cut at the end of the line leaves an empty remainder, which the recursive call
            // ignores.
            if (length > 0) {
                addReadQueue(line.substring(length));
                line = line.substring(0, length);
            }
            if (line != null && line.length() > 0) {
                addReadOneQueue(line);
            }
        }
    }
    /**
     *  
     * <pre>
     * AT+CSCS="UCS2"[enter]
     * OK[enter]
     * AT+CPMS="SM"[enter]
     * [enter] 
     * +CPMS: 2,20,2,20[enter]
     * OK
            start position: 21 (the string AT can also exist in other places, but can only be read here), thus processed together with a previous information
     * </pre>
     * @param string
     * @return
     */
    private int getPlusIndex(String string) {
        // Works on the pieces of the string split at double quotes. A '+' counts in an even piece
        // (outside quotes), or in the last piece, and the result is its index in the original
        // string. With pieces "CMTI: ", "SM" and ",3+CMGS", the '+' is found at 7 + 3 + 2 = 12.
        int plus = -1;
        if (string != null && !string.isEmpty()) {
            String[] ss = DataUtility.StringToArray(string, "\"");
            if (ss != null) {
                int loc = 0;
                int len = 0;
                for (int i=0; i<ss.length; i++) {
                    loc = ss[i].indexOf("+");
                    if (loc >= 0 && ((i & 1) != 1 || i + 1 >= ss.length)) {
                        return len + loc;
                    }
                    // The added one stands for the quote removed by the split, keeping offsets
                    // aligned with the original string.
                    len += ss[i].length() + 1;
                }
            }
        }
        return plus;
    }
    
    /*
     *  AT+CPMS="SM"
     * OK
     * AT+CPMS="SM"
     * +CPMS: 2,20,2,20
     * Query the following command that is returned to the normal information (OK)
    
     * AT+CPMS?
     * +CPMS: "SM",2,20,2,20
     * Special requirement: 
     *     extract the AT command cannot extract the incoming messages of +CPMS 
     *     this command returns the reference result does not end in OK, this solution information directly as AT command relating to the reference
     * method: 
     *     check the string contains "AT", and then determine the raw character left AT '+', then if contains OK or ERROR, then the end position OK or ERROR, the AT parameter information ignored
       
     * Read and return normal
     * AT+CMGR=37
     * +CMGR: "REC READ","","","17/11/17,18:55:12+32"
     * Check the GPRS after the sending success
     *abc]
     * OK
     */
    private int getATIndex(String string) {
        // Returns the index of the first "AT" that stands at the start of the string or after a
        // space, CR or LF, and is followed by a space, '+', CR, LF or the end. "OK AT+CMGR=1"
        // gives 3, while the AT inside "DATA" is skipped; -1 means none was found.
        int len = 0;
        while (string != null && string.length() > 0) {
            int loc = string.indexOf("AT");
            if (loc >= 0) {
                boolean isAT = true; //At the beginning
                if (loc + 2 < string.length()) {
                    char rightChar = string.charAt(loc + 2);
                    if (rightChar != ' ' && rightChar != '+'
                            && rightChar != '\r' && rightChar != '\n') {
                        isAT = false;
                    }
                }
                if (isAT) {
                    if (loc > 0) {
                        char leftChar = string.charAt(loc - 1);
                        if (leftChar != ' '
                                && leftChar != '\r' && leftChar != '\n') {
                            isAT = false;
                        }
                    }
                }
                if (isAT) {
                    return len + loc;
                }
                
                // Moves past this rejected "AT" while len keeps the offset into the original
                // string.
                len += loc + 2;
                string = string.substring(loc + 2);
            } else {
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * Get the time interval commands, the default is 300 milliseconds
     * @return
     */
    public long getCommandSleep() {
        // The default is stored in the field, so later calls return it until setCommandSleep
        // changes it.
        if (commandSleep <= 0) {
            commandSleep = DEFAULT_SLEEP;
        }
        return commandSleep;
    }
    
    /**
     * Set command time interval(milliseconds)
     * @param commandSleep
     */
    public void setCommandSleep(long commandSleep) {
        this.commandSleep = commandSleep;
    }
    
    // see EntityInfo interface
    @Override
    public String getTypeName() {
        return "Mobile device";
    }
    
    public long getSendInterval() {
        // The fallback is written back to the field, so later calls keep returning 1000 until a
        // constructor or another path sets a positive value.
        if (sendInterval <= 0) {
            sendInterval = 1000; // one second by default
        }
        return sendInterval;
    }

}
