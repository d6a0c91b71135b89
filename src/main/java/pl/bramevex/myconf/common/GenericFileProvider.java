/*
 * Empty subclass of the AndroidX FileProvider that inherits all of its content-URI behaviour.
 */
package pl.bramevex.myconf.common;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider{

}
