/*
 * Subclass of FileProvider that adds no behavior of its own.
 */
package alb.ionian.dentem.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
