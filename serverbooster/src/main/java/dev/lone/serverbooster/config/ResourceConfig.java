/*
 * Base class for YAML files bundled in the plugin jar. load makes sure the data folder and file
 * exist, copying the bundled resource of the same name on first run. It then parses the file into
 * config and calls afterLoad with the first-run flag, then setup, so subclasses read values in
 * afterLoad. save writes config back, and reload only re-parses.
 */
package dev.lone.serverbooster.config;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class ResourceConfig {
   protected File file;
   protected FileConfiguration config;
   protected String fileName;

   protected ResourceConfig(String fileName) {
      this.fileName = fileName;
   }

   public void load(Plugin plugin) {
      boolean isFirstRun = false;
      // mkdir creates just the last folder level, and its result is not checked.
      if (!plugin.getDataFolder().exists()) {
         plugin.getDataFolder().mkdir();
      }

      this.file = new File(plugin.getDataFolder(), this.fileName);
      if (!this.file.exists()) {
         isFirstRun = true;

         // Copy the bundled default resource into the data folder.
         try {
            // The nested try/finally blocks close the output and then the input the way
            // try-with-resources does: a close failure after an earlier error is attached to that
            // error as suppressed.
            this.file.createNewFile();
            InputStream input = plugin.getResource(this.fileName);
            Throwable inputError = null;

            try {
               OutputStream output = new FileOutputStream(this.file);
               Throwable outputError = null;

               try {
                  ByteStreams.copy(input, output);
               } catch (Throwable copyError) {
                  outputError = copyError;
                  throw copyError;
               } finally {
                  if (output != null) {
                     if (outputError != null) {
                        try {
                           output.close();
                        } catch (Throwable closeError) {
                           outputError.addSuppressed(closeError);
                        }
                     } else {
                        output.close();
                     }
                  }

               }
            } catch (Throwable writeError) {
               inputError = writeError;
               throw writeError;
            } finally {
               if (input != null) {
                  if (inputError != null) {
                     try {
                        input.close();
                     } catch (Throwable closeError) {
                        inputError.addSuppressed(closeError);
                     }
                  } else {
                     input.close();
                  }
               }

            }
         } catch (IOException e) {
            // Any IOException from creating, copying or closing becomes an unchecked exception
            // naming the file, so load stops before config is set.
            throw new RuntimeException("Unable to create the file: " + this.fileName, e);
         }
      }

      // Runs on first and later runs alike, so a freshly copied file is parsed the same way as an
      // existing one.
      this.config = YamlConfiguration.loadConfiguration(this.file);
      this.afterLoad(isFirstRun);
      this.setup();
   }

   public abstract void afterLoad(boolean isFirstRun);

   public abstract void setup();

   public void save() {
      try {
         this.config.save(this.file);
      } catch (IOException e) {
         // A failed save is only logged. The exception is dropped and the in-memory config is
         // kept.
         Bukkit.getServer().getLogger().severe("Could not save " + this.fileName + "!");
      }

   }

   /**
    * Does not call afterLoad, so values a subclass copied out, such as the EntityOptimizeConfig
    * statics, stay old until load runs again.
    */
   public void reload() {
      this.config = YamlConfiguration.loadConfiguration(this.file);
   }

   public FileConfiguration getConfig() {
      return this.config;
   }

   public String getFileName() {
      return this.fileName;
   }
}
