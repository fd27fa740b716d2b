package control;

/**
 * Output that writes the UTE model declaration to a file
 */
public class UTE extends Output {
    private UTE() {
    }

    /**
     * Write the UTE model, deriving the file name from the model if none is given
     */
    static void execute(Model model, String file) {
        // Only the exact empty string derives a name; a name holding only spaces is used as given.
        final String actualFileName = file.equals("") ? model.extractFileName(".ute") : file;
        writeFile("UTE model", actualFileName, model.getModel().declaration());
    }
}
