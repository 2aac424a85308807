/*
 * Sends queued messages as HTML email straight to the recipient domain's mail exchangers and has
 * no receiving side. sendMessage checks the address, subject and body, then hands off to
 * sendEmail. sendEmail looks up the domain's MX records over DNS through JNDI, sorted by
 * preference, and tries each host in turn until one SMTP delivery works. If none works, the MX
 * names are resolved to A-record addresses and tried again. The sender address comes from host
 * properties and is cached in a field. DNS and send errors go to the host's background messages
 * and are never thrown.
 */
package net.milalin.message.device;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import net.milalin.message.MessageAccount;
import net.milalin.message.MessageQueue;
import net.milalin.system.Host;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;

public class VirtualEmailMessageDevice extends MessageDevice{

    private String emailSender;

    VirtualEmailMessageDevice(Host host) {
        super(host);
    }

    /**
     * Accepts any account, including null, without reading it.
     */
    @Override
    public boolean initial(MessageAccount account) {
        return true;
    }

    @Override
    protected boolean sendMessage(MessageQueue message) {
        // A null message, or one not in send mode, counts as handled, so send still updates its
        // queue record.
        if(message == null || !message.isSendMode()){
            return true;
        }
        Host host = getHost();
        if(host == null || !host.isAlive()){
            return false;
        }
        // The message's number field carries the recipient address. A missing address, subject or
        // body stops the send and reports a localized error.
        final String email = message.getNumber();
        if(email == null || email.isEmpty()){
            String err = host.getLocaleObjectString("Authority", "message.sendEmail.error.emailIsNull");
            host.backgroundMessage(4, err, 1);
            host.foregroundMessage(err);
            return false;
        }
        final String subject = message.getName();
        if(subject == null || subject.isEmpty()){
            String err = host.getLocaleObjectString("Authority", "message.sendEmail.error.subjectIsNull");
            host.backgroundMessage(4, err, 1);
            host.foregroundMessage(err);
            return false;
        }
        final String content = message.getMessage();
        if(content == null || content.isEmpty()){
            String err = host.getLocaleObjectString("Authority", "message.sendEmail.error.contentIsNull");
            host.backgroundMessage(4, err, 1);
            host.foregroundMessage(err);
            return false;
        }

        // No attachments are passed, so the single-part HTML branch of the per-server sendEmail is
        // the one that runs.
        File[] files = null;

        return sendEmail(email,subject,content,files);
    }

    /**
     * Returns false when there is no sender or no MX host. Each pass stops at its first success,
     * e.g. with hosts a, b and c where b succeeds, c is never tried.
     */
    private boolean sendEmail(String email,String subject,String content,File[] files){
        String emailAddress = getEmailSender();
        if(emailAddress == null || emailAddress.isEmpty()){
            return false;
        }
        String[] hostNames = getSMTPServerByJNDI(email);
        if(hostNames == null || hostNames.length <= 0){
            return false;
        }
        boolean flag = false;
        int i = 0;
        while(!flag && i < hostNames.length){
            flag = sendEmail(hostNames[i],subject,content,emailAddress,email,files);
            i++;
        }
        if(!flag){
            // Fallback pass over the same hosts replaced by resolved addresses. A slot whose name
            // did not resolve stays null, and the per-server sendEmail rejects it through its
            // empty check.
            hostNames = getMXServer(hostNames);
            if(hostNames != null && hostNames.length > 0){
                i = 0;
                while(!flag && i < hostNames.length){
                    flag = sendEmail(hostNames[i],subject,content,emailAddress,email,files);
                    i++;
                }
            }
        }
        return flag;
    }

    /**
     * Delivers one message through a single SMTP server and returns true only if Transport.send
     * completes. Messaging or encoding failures are logged at level 3 and give false.
     */
    private boolean sendEmail(String server,String subject,String content,String sender,String receiver,File[] files){
        if(server == null || server.isEmpty()){
            return false;
        }

        boolean flag = false;
        //Properties to hold server details
        Properties properties = new Properties(System.getProperties());
        //Specify the desired SMTP server
        properties.setProperty("mail.smtp.host",server);
        //Get an instance
        Session session = Session.getInstance(properties);
        //Create a new message
        MimeMessage msg = new MimeMessage(session);
        try{
            msg.addHeader("Content-type", "text/HTML;charset=UTF-8");
            msg.addHeader("format", "flowed");
            msg.addHeader("Content-Transfer-Encoding", "8bit");

            // The sender is used both as the address and the display name, and again as the
            // reply-to address.
            msg.setFrom(new InternetAddress(sender,sender));
            msg.setReplyTo(InternetAddress.parse(sender, false));
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // Parsing with strict set to false accepts a comma-separated list, so the number field
            // may name several recipients.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver, false));

            if(files != null && files.length > 0){
                // With attachments, the message becomes a mixed multipart: the HTML text comes
                // first, then one part per file. Null entries and directories are skipped.
                MimeMultipart msgMultipart = new MimeMultipart("mixed");
                msg.setContent(msgMultipart);
                BodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(content,"text/html;charset=utf-8");
                msgMultipart.addBodyPart(bodyPart);
                for(int i=0;i<files.length;i++){
                    if(files[i] != null && !files[i].isDirectory()){
                        MimeBodyPart attch = new MimeBodyPart();
                        msgMultipart.addBodyPart(attch);
                        // encodeWord lets non-ASCII file names be carried in MIME headers.
                        attch.setFileName(MimeUtility.encodeWord(files[i].getName()));
                        DataSource ds = new FileDataSource(files[i]);
                        DataHandler dh = new DataHandler(ds);
                        attch.setDataHandler(dh);
                    }
                }
            }else{
                msg.setContent(content, "text/html;charset=utf-8");
            }

            Transport.send(msg);
            flag = true;
        }catch(MessagingException | UnsupportedEncodingException e){
            StringBuilder error = new StringBuilder();
            error.append("MessagingException or MessagingException when send email![emailHost=");
            error.append(server);
            error.append(", smtpPort=");
            error.append(server);
            error.append(", emailAddress=");
            error.append(sender);
            error.append(", email=");
            error.append(receiver);
            error.append("] - ");
            if(e != null){
                error.append(e.getMessage());
            }
            getHost().backgroundMessage(3, error.toString(), 1);
        }
        return flag;
    }

    /**
     * Returns the MX host names of the domain after the '@', ordered by preference. It returns
     * null when the '@' is missing or first, or when the context or the query fails. The context
     * is closed in finally whether the query succeeds or not.
     */
    private String[] getSMTPServerByJNDI(String email){
        if(email == null || email.isEmpty()){
            return null;
        }
        int loc = email.indexOf("@");
        if(loc <= 0 || loc + 1 > email.length()){
            return null;
        }
        String[] servers = null;

        String domain = email.substring(loc + 1);
        //查找dns服务器，建立jndi连接
        Properties jndiEnvironmentProperties = new Properties();
        // Selecting the JDK's DNS provider makes the JNDI attribute lookups below run as DNS
        // queries.
        jndiEnvironmentProperties.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        InitialDirContext initialDirContext = null;
        try {
            initialDirContext = new InitialDirContext(jndiEnvironmentProperties);
        } catch (NamingException e) {
            StringBuilder error = new StringBuilder();
            error.append("NamingException when construct InitialDirContext! - ");
            if(e != null){
                error.append(e.getMessage());
            }
            getHost().backgroundMessage(3, error.toString(), 1);
        }
        if(initialDirContext == null){
            return servers;
        }
        //使用JNDI查询DNS服务器
        Attributes attributes = null;
        try {
            // Only MX records are requested, so the returned attributes hold at most that one
            // kind.
            attributes = initialDirContext.getAttributes(domain, new String[]{"MX"});
        } catch (NamingException e) {
            StringBuilder error = new StringBuilder();
            error.append("NamingException when get MX records![domain=");
            error.append(domain);
            error.append("] - ");
            if(e != null){
                error.append(e.getMessage());
            }
            getHost().backgroundMessage(3, error.toString(), 1);
        } finally {
            closeContext(initialDirContext);
        }
        if(attributes == null){
            return servers;
        }
        //使用JNDI获取DNS服务器中的MX服务器信息
        Attribute attribute = attributes.get("MX");
        if(attribute == null){
            return servers;
        }else{
            int priority;
            String mx;
            Hashtable<Integer, String> hash = new Hashtable<Integer, String>();
            //遍历Attribute
            for(int i=0;i<attribute.size();i++){
                String str = null;
                try {
                    str = attribute.get(i).toString();
                } catch (NamingException e) {
                    StringBuilder error = new StringBuilder();
                    error.append("NamingException when get MX Attribute![domain=");
                    error.append(domain);
                    error.append("] - ");
                    if(e != null){
                        error.append(e.getMessage());
                    }
                    getHost().backgroundMessage(3, error.toString(), 1);
                }
                if(str != null){
                    // Each MX value has the form preference, space, host, e.g. "10
                    // mx1.example.com.". The number becomes the key and the rest, minus its last
                    // character, becomes the host, here "mx1.example.com". A value without a space
                    // after its first character is skipped.
                    int index = str.indexOf(" ");
                    if(index > 0){
                        priority = DataUtility.StringToInt(str.substring(0, index));
                        mx = str.substring(index+1, str.length() - 1);
                        // Equal preferences are moved up until a key is free, so no host is
                        // overwritten, e.g. two records at 10 become keys 10 and 11.
                        while(hash.containsKey(priority)){
                            priority ++;
                        }
                        hash.put(priority, mx);
                    }
                }
            }
            // The array lists the hosts in ascending order of their preference keys.
            servers = new String[hash.size()];
            // Hashtable iteration order is unspecified, so the keys are sorted explicitly before
            // the array is filled.
            Integer[] keys = hash.keySet().toArray(new Integer[hash.size()]);
            Arrays.sort(keys);
            for(int i = 0; i < keys.length; i++){
                servers[i] = hash.get(keys[i]);
            }
            return servers;
        }
    }

    /**
     * Resolves each MX name to an A-record address and keeps positions aligned with the input. A
     * name that is empty or cannot be resolved leaves null in its slot. If no DNS context can be
     * made, an array of nulls of the same length is returned.
     */
    private String[] getMXServer(String[] mx){
        if(mx == null || mx.length <= 0){
            return null;
        }
        String[] servers = new String[mx.length];
        Properties jndiEnvironmentProperties = new Properties();
        jndiEnvironmentProperties.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        InitialDirContext initialDirContext = null;
        try {
            initialDirContext = new InitialDirContext(jndiEnvironmentProperties);
        } catch (NamingException e) {
            StringBuilder error = new StringBuilder();
            error.append("NamingException when construct InitialDirContext! - ");
            if(e != null){
                error.append(e.getMessage());
            }
            getHost().backgroundMessage(3, error.toString(), 1);
        }
        if(initialDirContext == null){
            return servers;
        }
        for(int i=0;i<mx.length;i++){
            if(mx[i] == null || mx[i].isEmpty()){
                continue;
            }
            Attributes mxAttr = null;
            try {
                mxAttr = initialDirContext.getAttributes(mx[i], new String[]{"A"});
            } catch (NamingException e) {
                StringBuilder error = new StringBuilder();
                error.append("NamingException when get A records![mx=");
                error.append(mx[i]);
                error.append("] - ");
                if(e != null){
                    error.append(e.getMessage());
                }
                getHost().backgroundMessage(3, error.toString(), 1);
            }
            if(mxAttr == null){
                continue;
            }
            Attribute attr = mxAttr.get("A");
            if(attr == null){
                continue;
            }
            //遍历Attribute
            for(int j=0;j<attr.size();j++){
                try {
                    // With several A records the loop overwrites the slot each time, so the last
                    // address listed is the one kept.
                    servers[i] = attr.get(j).toString();
                } catch (NamingException e) {
                    StringBuilder error = new StringBuilder();
                    error.append("NamingException when get A Attribute![mx=");
                    error.append(mx[i]);
                    error.append("] - ");
                    if(e != null){
                        error.append(e.getMessage());
                    }
                    getHost().backgroundMessage(3, error.toString(), 1);
                }
            }
        }
        closeContext(initialDirContext);
        return servers;
    }

    /**
     * Close failures are logged, not thrown, so the lookups still return what they found.
     */
    private void closeContext(InitialDirContext context){
        try {
            context.close();
        } catch (NamingException e) {
            getHost().backgroundMessage(3, "NamingException when close InitialDirContext! - " + e.getMessage(), 1);
        }
    }

    @Override
    protected MessageQueue[] receiveMessages() {
        return null;
    }

    /**
     * DNS contexts are closed inside each lookup, and this device holds nothing else to release.
     */
    public void close() {

    }

    /**
     * The sender is read from "milalin.system.sysmail.sender" and cached once found. Without
     * properties, null is returned and the read is tried again on the next call.
     */
    private String getEmailSender(){
        if(this.emailSender != null){
            return emailSender;
        }
        MilaLinProperties tp = getHost().getMilaLinProperties();
        if(tp != null){
            StringBuilder key = new StringBuilder();
            key.append("milalin.system").append(".").append("sysmail").append(".").append("sender");
            this.emailSender = tp.get(key.toString(), "email");
        }
        return this.emailSender;
    }
}
