/*
 * Handles create, edit and display of Device records for the object-operation layer. checkInfo
 * validates submitted values: serial devices must supply all five serial settings, AT devices need
 * a positive send speed, and the address must not belong to another device. Accepted extras are
 * packed into the device_parameter column before the superclass check runs. For display,
 * getObjectInfo unpacks those extras into top-level fields, and getItemUnits drops the ones that
 * do not fit the device's type or ini when the command is read.
 */
package net.milalin.resource;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Unit;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 设备操作对象。为io引入，包括串口、socket等。常用于短信、邮件、微信等发送和接收
 *
 */
public class DeviceOp extends ObjectOp {

	public DeviceOp(Host host) {
		super(host);
	}

	public DeviceOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Returns null after showing a localized message on the first failed check. Otherwise it
	 * returns whatever the superclass check returns. With null parameters, the device-specific
	 * checks are skipped and only the superclass check runs.
	 */
	public StringHash checkInfo(StringHash sourceInfo, StringHash parameters, boolean add) {
		if(parameters != null) {
			// Collects only the validated extension values that will make up the parameter column.
			StringHash p = new StringHash();
			// 扩展参数，波特率
			int type = DataUtility.StringToInt(parameters.get(Device.FIELD_TYPE));
			// Type comes from the submitted parameters, not the stored record. For example, type
			// 17 (TCP) skips all five serial checks.
			if(type == Device.TYPE_COM) {
				String baudrate = parameters.get(Device.FIELD_BAUDRATE);
				if(baudrate == null || baudrate.isEmpty()) {
					this.foregroundMessage(this.getLocaleObjectString("message.error.invalidBaudrate"));
					return null;
				}
				p.put(Device.FIELD_BAUDRATE, baudrate);
			
				// 扩展参数，数据位
				String databits = parameters.get(Device.FIELD_DATABITS);
				if(databits == null || databits.isEmpty()) {
					this.foregroundMessage(this.getLocaleObjectString("message.error.invalidDatabits"));
					return null;
				}
				p.put(Device.FIELD_DATABITS, databits);
				
				// 扩展参数，流控
				String flowcontrol = parameters.get(Device.FIELD_FLOWCONTROL);
				if(flowcontrol == null || flowcontrol.isEmpty()) {
					this.foregroundMessage(this.getLocaleObjectString("message.error.invalidFlowControl"));
					return null;
				}
				p.put(Device.FIELD_FLOWCONTROL, flowcontrol);
				
				// 扩展参数，校验
				String parity = parameters.get(Device.FIELD_PARITY);
				if(parity == null || parity.isEmpty()) {
					this.foregroundMessage(this.getLocaleObjectString("message.error.invalidParity"));
					return null;
				}
				p.put(Device.FIELD_PARITY, parity);
				
				// 扩展参数，停止位
				String stopbits = parameters.get(Device.FIELD_STOPBITS);
				if(stopbits == null || stopbits.isEmpty()) {
					this.foregroundMessage(this.getLocaleObjectString("message.error.invalidStopbits"));
					return null;
				}
				p.put(Device.FIELD_STOPBITS, stopbits);
			}
			// 检查设备连接地址
			String addr = this.getInfoValue(Device.FIELD_ADDRESS, parameters, sourceInfo);
			// Passing false excludes this record's own id from the count, so re-saving a device
			// with its unchanged address is not reported as a duplicate.
			if(this.isExistAddress(addr, false)){
				StringBuilder error = new StringBuilder();
				error.append(addr).append(":");
				error.append(this.getLocaleManager().getObjectString(this.getObjectName(), "message.error.existAddress"));
				this.foregroundMessage(error.toString());
				return null;
			}
			// 2,扩展参数，发送速度
			String ini = parameters.get(Device.FIELD_INI);
			boolean at = false;
			// Only the exact INI_AT code needs a send speed. INI_CL and any other code skip this
			// check.
			if(ini != null && !ini.isEmpty() && ini.equals(Device.INI_AT)) {
				at = true;
			}
			if(at) {
				int speed = DataUtility.StringToInt(parameters.get(Device.FIELD_SENDSPEED));
				// A speed of 0 or below is rejected, so an AT device cannot be saved without a
				// positive rate.
				if(speed <= 0) {
					this.foregroundMessage(this.getLocaleObjectString("message.error.sendspeed"));
					return null;
				}
				p.put(Device.FIELD_SENDSPEED, speed);
			}
			parameters.put(Device.FIELD_ADDRESS, addr);
			// p is joined with "," (as Device.setInfo reads it) and replaces any device_parameter the client sent.
			parameters.put(Device.FIELD_PARAMETER, DataUtility.InfoToString(p, ","));
		}
		parameters = super.checkInfo(sourceInfo, parameters, add);
		return parameters;
	}
	
	/**
	 * Counts Device rows with exactly this address. When isAdd is false, rows carrying this
	 * operation's own object id are excluded. Any count above 0 counts as taken.
	 */
	private boolean isExistAddress(String address, boolean isAdd) {
		Condition condition = new Condition();
		condition.add(Device.FIELD_ADDRESS, address);
		if(!isAdd) {
			// 10: 不等于
			condition.add(Device.FIELD_ID, this.getObjectId(), 10);
		}
		int total = this.getHost().getTotalRecords(this.getObject(), condition);
		if(total > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Computed once and cached in objectInfo, so later calls return the same map. It adds the
	 * serial settings for serial devices and the send speed for AT devices as top-level fields.
	 * Rows whose ini GetDevice does not recognise are returned without these fields.
	 */
	public StringHash getObjectInfo() {
		if(this.objectInfo != null) {
			return this.objectInfo;
		}
		this.objectInfo = super.getObjectInfo();
		if(this.objectInfo != null) {
			Device device = (Device)Device.GetDevice(this.objectInfo);
			if(device == null) {
				return this.objectInfo;
			}
			// 扩展参数，波特率
			switch(device.getType()) {
			// 扩展参数，波特率
			case Device.TYPE_COM: {
				this.objectInfo.put(Device.FIELD_BAUDRATE, device.getBaudrate());
				// 扩展参数，数据位
				this.objectInfo.put(Device.FIELD_DATABITS, device.getDatabits());
				// 扩展参数，流控
				this.objectInfo.put(Device.FIELD_FLOWCONTROL, device.getFlowControl());
				// 扩展参数，校验
				this.objectInfo.put(Device.FIELD_PARITY, device.getParity());
				// 扩展参数，停止位
				this.objectInfo.put(Device.FIELD_STOPBITS, device.getStopbits());
			}
			}
			String ini = device.getIni();
			boolean at = false;
			if(ini != null && !ini.isEmpty() && ini.equals(Device.INI_AT)) {
				at = true;
			}
			if(at) {
				// 扩展参数，发送速度
				this.objectInfo.put(Device.FIELD_SENDSPEED, device.getSendSpeed());
			}
		}
		return this.objectInfo;
	}
	
	protected int _getRight() {
		int right = 0;
		this.getUser();
		return right;
	}
	
	/**
	 * Built once and cached in items. Superclass units are filtered against getInvalidFields, and
	 * null units, unnamed units and listed fields are dropped. When the list is empty, the
	 * superclass array is kept unchanged, nulls included.
	 */
	public Unit[] getItemUnits() {
		if(this.items == null) {
			this.items = super.getItemUnits();
			if(this.items != null && this.items.length > 0) {
				ArrayList<String> invalid = this.getInvalidFields();
				if(invalid != null && invalid.size() > 0) {
					ArrayList<Unit> list = new ArrayList<Unit>();
					for(Unit unit: this.items) {
						if(unit == null) {
							continue;
						}
						String name = unit.getName();
						if(name == null || name.length() <= 0 || invalid.contains(name)) {
							continue;
						}
						list.add(unit);
					}
					this.items = list.toArray(new Unit[list.size()]);
				}
			}
		}
		return this.items;
	}
	
	/**
	 * Only the read command hides fields. A TCP device loses the five serial fields, and any
	 * device whose ini is not exactly INI_AT loses send speed. For example, a TCP INI_CL device
	 * hides all six extension fields. For other commands, or when no Device can be built, nothing
	 * is hidden.
	 */
	private ArrayList<String> getInvalidFields() {
		ArrayList<String> invalid = new ArrayList<String>();
		// 显示处理
		Command command = this.getCommand();
		if(command != null) {
			String commandName = command.getName();
			if(commandName != null && commandName.equals("read")) {
				Device device = (Device)getStructure(this.getObjectInfo());
				if(device != null) {
					switch(device.getType()) {
					case Device.TYPE_COM: {
						break;
					}
					case Device.TYPE_TCP: {
						// 扩展参数，波特率
						invalid.add(Device.FIELD_BAUDRATE);
						// 扩展参数，数据位
						invalid.add(Device.FIELD_DATABITS);
						// 扩展参数，流控
						invalid.add(Device.FIELD_FLOWCONTROL);
						// 扩展参数，校验
						invalid.add(Device.FIELD_PARITY);
						// 扩展参数，停止位
						invalid.add(Device.FIELD_STOPBITS);
						break;
					}
					}
					// 判断是否AT短信猫资源
					boolean at = false;
					String ini = device.getIni();
					if(ini != null && !ini.isEmpty() && ini.equals(Device.INI_AT)) {
						at = true;
					}
					if(!at) {
						// 扩展参数，发送速度
						invalid.add(Device.FIELD_SENDSPEED);
					}
				}
			}
		}
		return invalid;
	}

	/**
	 * Null info gives null. Otherwise Device.GetDevice decides, so only INI_CL and INI_AT rows
	 * produce a structure.
	 */
	public ObjectStructure getStructure(StringHash info) {
		if(info != null) {
			return Device.GetDevice(info);
		}
		return null;
	}

	@Override
	public String getObjectName() {
		return Device.OBJECT;
	}
	
}
