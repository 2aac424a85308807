/*
 * Builds, after the base service setup, a table of named commands from the properties under the
 * service path, each with a class name and its parameter values, and lets subclasses look them up
 * by name. initial() must run before getCommand() can find anything.
 */
package net.milalin.service;

import java.util.Hashtable;
import java.util.Vector;

import net.milalin.object.Command;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.StringHash;

public abstract class CommandService extends IpsayService
{
	/**
	 * Created on first use by getCommands() and keyed by command name.
	 */
	private Hashtable<String,Command> commands;

	@Override
	public void initial(StringHash parameters,MilaLinProperties tp,String servicePath)
	{
		super.initial(parameters,tp,servicePath);
		
		if(tp == null || servicePath == null || servicePath.isEmpty())
			return;
		
		// Example: for path "milalin.service.a" and command "x", the class comes from
		// "milalin.service.a.command.x" and parameter p from the "value" of
		// "milalin.service.a.command.x.parameters.p".
		String cmdPath = servicePath + "." + "command";
		Vector<String> cmds = tp.getProperties(cmdPath);
		if(cmds == null || cmds.size()<=0)
			return;
		
		for(String name : cmds)
		{
			if(name == null || name.isEmpty())
				continue;
			
			Command command = new Command(name);
			String path = cmdPath + "." + name;
			String className = tp.get(path,"class");
			command.setClassName(className);
			
			String paramPath = path + "." + "parameters";
			Vector<String> paramVector = tp.getProperties(paramPath);
			if(paramVector != null && paramVector.size()>0)
			{
				for(String paramName : paramVector)
				{
					if(paramName == null || paramName.isEmpty())
						continue;
					
					String paramPathKey = paramPath + "." + paramName;
					String value = tp.get(paramPathKey,"value");
					// Parameters without a value are left out rather than stored as null.
					if(value != null)
						command.setParameter(paramName,value);
				}
			}
			// A repeated command name replaces the earlier entry.
			getCommands().put(name,command);
		}
	}
	
	protected Command getCommand(String commandName)
	{
		if(commandName != null)
			return getCommands().get(commandName);
		// A null name gives null instead of reaching the Hashtable, which rejects null keys.
		return null;
	}
	
	private Hashtable<String,Command> getCommands()
	{
		if(commands == null)
			commands = new Hashtable<String,Command>();
		return commands;
	}
}
