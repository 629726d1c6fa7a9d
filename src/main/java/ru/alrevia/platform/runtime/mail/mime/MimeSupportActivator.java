/*
 * Installs AlreviaMailCommandMap as the JVM-wide default javax.activation CommandMap when the OSGi
 * bundle starts, and clears the default when it stops. The default is static on whichever
 * CommandMap class gets loaded, so start reads it back to confirm the swap. It also logs the
 * previous map and the defining class loader so a failed swap can be traced.
 */
package ru.alrevia.platform.runtime.mail.mime;

import javax.activation.CommandMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeSupportActivator implements BundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(MimeSupportActivator.class);

    @Override
    public void start(BundleContext context) {
        CommandMap previous = CommandMap.getDefaultCommandMap();
        AlreviaMailCommandMap commandMap = new AlreviaMailCommandMap();
        // This affects every DataHandler that uses this copy of javax.activation, not just this
        // bundle.
        CommandMap.setDefaultCommandMap(commandMap);
        // Диагностика: проверяем, что map реально применился.
        boolean applied = CommandMap.getDefaultCommandMap() == commandMap;
        LOG.info("Alrevia mail MIME support: applied={}, previous={}, javax.activation provided by {}",
                applied, previous.getClass().getName(), CommandMap.class.getClassLoader());
        // Only logged. Start still completes normally when the map was not applied.
        if (!applied) {
            LOG.warn("Alrevia mail MIME support: CommandMap не подменился — вложения в письмах "
                    + "разбираться не будут. Проверьте, какой бандл экспортирует javax.activation.");
        }
    }

    @Override
    public void stop(BundleContext context) {
        // Passing null clears the default, so the next getDefaultCommandMap call builds a new
        // standard map.
        CommandMap.setDefaultCommandMap(null);
        LOG.info("Alrevia mail MIME support: CommandMap restored to default");
    }
}
