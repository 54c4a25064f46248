package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.PreferenceDefaults;
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Command to get preference defaults
 */
public class GetPreferenceDefaultsCommand extends AbstractCommand {

    private PreferenceDefaults result;

    @Autowired
    private ConfigurationServiceInterface _configService;
    private static final int THRESHOLD_MAX = 500;
    private static final int THRESHOLD_MIN = 2;

    /**
     * Gets the results of the command execution.
     * 
     * @return the preference defaults
     */
    public PreferenceDefaults getResults() {
        return result;
    }

    @Override
    protected void run() throws CommandException {

        result = new PreferenceDefaults();

        try {
            // Calculate preference setting, if necessary
            int threshold = getRelationshipDiagramGroupThreshold();

            // Enforce maximum and minimum if necessary
            if (threshold > THRESHOLD_MAX) {
                threshold = THRESHOLD_MAX;
            } else if (threshold < THRESHOLD_MIN) {
                threshold = THRESHOLD_MIN;
            }

            result.setRelationshipDiagramGroupThresholdDefault(threshold);

        } catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToLoadModel(getDefaultLocale()), th);

        }
    }

    /**
     * The threshold is cached per command instance. It is volatile for double-checked locking, so
     * the config is read at most once per instance.
     */
    private volatile Integer relationshipDiagramGroupThreshold = null;

    protected int getRelationshipDiagramGroupThreshold() {

        // Check to see if already calculated...

        Integer result = relationshipDiagramGroupThreshold;
        if (null == result) {
            // Attempt to synchronize if necessary

            synchronized (this) {
                // Repeat in case we have been updated by another
                // thread...

                result = relationshipDiagramGroupThreshold;
                if (null == result) {

                    // Check config settings

                    String strThreshold = null;

                    try {

                        Properties props = _configService.getSettings("MDM");
                        // The property key is spelled "threshhold" and must match the
                        // configuration exactly.
                        strThreshold = null == props ? null : (String) props.getProperty("sas.dm.mdm.relationship.group.threshhold");

                    } catch (ApplicationNotFoundException anfe) {

                        // Catch this to prevent any stack trace
                        // from being displayed
                    }

                    if (null == strThreshold) {
                        Logger.getLogger(getClass()).debug("No Group threshhold property found; using defaults");
                        // Does not exist; set to default
                        result = 20;
                    } else {
                        // Attempt to convert to an integer
                        try {
                            result = Integer.parseInt(strThreshold);
                        } catch (NumberFormatException nfe) {
                            // On failure, set to default
                            result = 20;
                        }
                    }

                    // Save for future reference
                    relationshipDiagramGroupThreshold = result;
                }
            }
        }

        Logger.getLogger(getClass()).debug("Using Group Threshhold '" + Integer.toString(result) + "'");
        // Return calculated result
        return result.intValue();
    }

}
