package umich.ms.ims.options;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Validates that the passed in directory exist and it's a directory.
 * Used for input parameters, but can be used for output too, because OS output to non-existant path would cause errors.
 */
public class ValidateDirExists implements IValueValidator<Path>, IStringConverter<Path> {
    @Override
    public void validate(String name, Path value) throws ParameterException {
        // Null means the option was not given, so there is nothing to check.
        if (value == null) {
            return;
        }
        // Relative paths are resolved against the working directory for the checks and messages
        // only. The option keeps its value as converted.
        if (!value.isAbsolute())
            value = value.toAbsolutePath().normalize();
        if (Files.notExists(value))
            throw new ParameterException(String.format("The path '%s' passed as '%s' parameter does not exist.",
                    value, name));
        if (!Files.isDirectory(value))
            throw new ParameterException(String.format("The path '%s' passed as '%s' parameter is not a directory.",
                    value, name));
    }

    @Override
    public Path convert(String s) {
        // No checks here. Validation runs separately, only for options that name this class as
        // validator.
        return Paths.get(s);
    }
}
