/*
 * Getter-only interface exposing an original-file string, a file name and a file path.
 */
package umich.ms.ims.data.api;

public interface IOriginalFileInfo {

  String getOriginalFile();

  String getFileName();

  String getFilePath();
}
