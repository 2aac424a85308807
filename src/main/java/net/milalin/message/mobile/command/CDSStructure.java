/*
 * Parses a delivery status report, given as a hex PDU string, into a message id, recipient phone,
 * send and receive times and a status code. GetCDSStructure first cuts the PDU out of the raw
 * text, then consumes fields from left to right. It returns the partly filled object as soon as
 * the remaining text is too short. Fields not reached keep their defaults: id 0, phone null, times
 * 0 and status 0, which equals STATUS_OK.
 */
package net.milalin.message.mobile.command;

import java.util.Date;

import net.milalin.comm.mobile.MobileCommDevice;
import net.milalin.util.DataUtility;

public class CDSStructure {
	/**
	 * These are compared with the report's final two characters, which are read as decimal digits,
	 * not hex.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_OFF = 43;
	public static final int STATUS_FAILURE = 63;
	public static final int STATUS_FULL = 65;
	
	private int id;
	private String phone;
	/**
	 * Both times are milliseconds since the epoch from the parsed timestamps, or 0 when a
	 * timestamp is missing or cannot be parsed.
	 */
	private long sendTime;
	private long receiveTime;
	private int status;
	
	protected void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	
	private void setPhone(String phone){
		this.phone = phone;
	}
	
	public String getPhone(){
		return phone;
	}
	
	private void setSendTime(long sendTime){
		this.sendTime = sendTime;
	}
	
	public long getSendTime(){
		return sendTime;
	}
	
	private void setReceiveTime(long receiveTime){
		this.receiveTime = receiveTime;
	}
	
	public long getReceiveTime(){
		return receiveTime;
	}
	
	protected void setStatus(int status){
		this.status = status;
	}
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * Returns null only for empty input or when no PDU can be cut out; otherwise it returns an
	 * object, possibly only partly filled.
	 */
	public static CDSStructure GetCDSStructure(String atCode){
		if(atCode == null || atCode.length()<=0)
			return null;
		CDSStructure cds = null;
		String code = null;
		// With a space, the first token is the length, and the first later token of at least
		// (length+1)*2 characters gives that many leading characters; e.g. length 25 takes 52
		// characters.
		String str[] = atCode.split(" ");
		if(str.length>=2){
			int length = DataUtility.StringToInt(str[0]);
			for(int i=1;i<str.length;i++){
				if(str[i] == null || str[i].length()<((length + 1)*2))
					continue;
				code = str[i].substring(0, ((length + 1) * 2));
				break;
			}
		}else{
			// Without a space, the first two characters are the length and the PDU runs from index
			// 2 up to (length+1)*2, so length 25 takes characters 2 to 51.
			if(atCode.length()>2){
				int length = DataUtility.StringToInt(atCode.substring(0, 2));
				if(length>0 && atCode.length()>=((length + 1)*2))
					code = atCode.substring(2, ((length + 1) * 2));
			}
		}
		if(code != null){
			cds = new CDSStructure();
			// The first four characters are skipped, then two hex characters give the id. Most
			// checks use <=, so a field is taken only when at least one character follows it.
			if(code.length()<=4)
				return cds;
			code = code.substring(4);
			if(code.length()<2)
				return cds;
			cds.setId(DataUtility.StringToInt(code.substring(0,2),16));
			code = code.substring(2);
			int len = 0;
			if(code.length()<=2)
				return cds;
			// Two hex characters give the phone's digit count, rounded up to even because digits
			// are packed two per byte; e.g. 0B (11) becomes 12 characters. The two characters
			// after the count are skipped before the phone.
			len = DataUtility.StringToInt(code.substring(0, 2),16);
			if(len<=0)
				return cds;
			if((len & 1) == 1)
				len++;
			code = code.substring(2);
			if(code.length()<=2)
				return cds;
			code = code.substring(2);
			if(code.length()<=len)
				return cds;
			cds.setPhone(MobileCommDevice.GetMobileNumberDecoding(code.substring(0, len)));
			code = code.substring(len);
			if(code.length()<=12)
				return cds;
			// Twelve characters decode to yyMMddHHmmss and are reformatted for
			// DataUtility.StringToDate; a decoded result of any other length leaves the time
			// unset.
			String t = MobileCommDevice.Decoding(code.substring(0, 12));
			if(t != null && t.length() == 12){
				StringBuilder build = new StringBuilder();
				build.append(t.substring(0, 2)).append("-").append(t.substring(2, 4)).append("-");
				build.append(t.substring(4, 6)).append(" ").append(t.substring(6, 8)).append(":");
				build.append(t.substring(8, 10)).append(":").append(t.substring(10, 12));
				Date date = DataUtility.StringToDate(build.toString(), "yy-MM-dd HH:mm:ss");
				if(date != null)
					cds.setSendTime(date.getTime());
			}
			// The two characters after each timestamp are skipped.
			code = code.substring(12);
			if(code.length()<=2)
				return cds;
			code = code.substring(2);
			if(code.length()<=12)
				return cds;
			t = MobileCommDevice.Decoding(code.substring(0, 12));
			if(t != null && t.length() == 12){
				StringBuilder build = new StringBuilder();
				build.append(t.substring(0, 2)).append("-").append(t.substring(2, 4)).append("-");
				build.append(t.substring(4, 6)).append(" ").append(t.substring(6, 8)).append(":");
				build.append(t.substring(8, 10)).append(":").append(t.substring(10, 12));
				Date date = DataUtility.StringToDate(build.toString(), "yy-MM-dd HH:mm:ss");
				if(date != null)
					cds.setReceiveTime(date.getTime());
			}
			code = code.substring(12);
			if(code.length()<=2)
				return cds;
			code = code.substring(2);
			// The final two characters become the status when they are digits; anything else
			// yields STATUS_FAILURE.
			if(code.length()>=2){
				code = code.substring(0,2);
				int re = STATUS_FAILURE;
				if(DataUtility.IsNumber(code))
					re = DataUtility.StringToInt(code);
				cds.setStatus(re);
			}
		}
		return cds;
	}
}
