package com.ralnoro.dm.commands;

import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p/>
 * The base class for all commands
 */
public abstract class AbstractCommand
{
   private boolean hasRun = false;

   // principal of the current execution, cleared once the command has finished
   private DfxPrincipal principal;

   // locale of the caller, used for the command's messages; null means the JVM default
   private String defaultLocale;

   private final Map<Long, String> warnings = new HashMap<Long, String>();
   private final Set<CommandListener> listeners = new HashSet<CommandListener>();

   /**
    * Validate the command before it executes
    *
    * @throws CommandValidationException Thrown if there is an issue when validating the command
    */
   protected void validate() throws CommandValidationException
   {

   }

   /**
    * Excute the command, ensuring it is in a valid state and runs for the expected parameters
    *
    * @throws CommandException Throw if there is an issue executing the command
    */
   public final AbstractCommand execute(final DfxPrincipal principal) throws CommandException
   {
      // The principal is stored before the has-run check, so a second call replaces the principal
      // that the earlier run cleared, and then throws.
      this.principal = principal;
      // A command instance runs once only; create a new instance for every execution.
      if (hasRun())
      {
         throw new IllegalStateException("Command has already run");
      }

      // A validation failure stops execution before run, so hasRun stays false and listeners are
      // not notified.
      this.validate();
      this.run();
      // The flag is set only after run returns normally, so a command whose run threw can be
      // executed again.
      this.setHasRun(true);

      // Listeners are notified only after a successful run, in HashSet order, which is not fixed.
      for (CommandListener aListener : listeners)
      {
         try
         {
            // A failing listener is logged and skipped, so it cannot fail the command or block the
            // other listeners.
            aListener.commandExecuted();
         }
         catch (Throwable th)
         {
            Logger.getLogger(AbstractCommand.this.getClass()).log(Level.ERROR, "Unable to process command listener", th);
         }
      }
      // If validate or run throws, this line is skipped and the principal stays set.
      this.principal = null;
      return this;
   }
   
	/**
	 * Get the principal that ran the command
	 * 
	 * @return The principal
	 */
	protected DfxPrincipal getPrincipal()
	{
		// Non-null only while execute is in progress; it returns null before and after a
		// successful execution.
		return this.principal;
	}

   public String getDefaultLocale()
   {
      return defaultLocale;
   }

   public void setDefaultLocale(String defaultLocale)
   {
      this.defaultLocale = defaultLocale;
   }
   
	/**
	 * Check that the principal is not null
	 * 
	 * @param principal The principal that ran the command
	 * 
	 * @throws CommandException If principal is null
	 */
	protected void checkPrincipal(final Principal principal) throws CommandException
	{
		// The principal passed to execute is not checked here; a subclass has to call this itself.
		if (null == principal)
		{
			throw new CommandException("Principal cannot be null");
		}
	}

   /**
    * Execute the command
    *
    * @throws CommandException Throw if there is an issue executing the command
    */
   protected abstract void run() throws CommandException;

   public void addCommandListener(CommandListener aListener)
   {
      // Null listeners are ignored. Adding the same listener twice still gives a single
      // notification.
      if (null != aListener)
      {
         listeners.add(aListener);
      }
   }

   public void removeCommandListener(CommandListener aListener)
   {
      listeners.remove(aListener);
   }

   protected void addWarning(Long id, String message)
   {
      // A warning with an id already present replaces the earlier message.
      warnings.put(id, message);
   }

   public Map<Long, String> getWarnings()
   {
      // A read-only view: callers cannot change it, but later warnings still appear in it.
      return Collections.unmodifiableMap(warnings);
   }

   /**
    * Set the flag indicating if the command has completed running or not
    *
    * @param hasRun set to true when the command has completed running, else false
    */
   private void setHasRun(boolean hasRun)
   {
      this.hasRun = hasRun;
   }

   /**
    * Check if this command has run or not
    *
    * @return True if the command has already run, else false
    */
   @SuppressWarnings("WeakerAccess")
   public boolean hasRun()
   {
      return hasRun;
   }
}
