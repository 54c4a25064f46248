package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.tools.MetHandler;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * Command for previewing metadata prior to an import operation.
 */
public class PreviewImportCommand extends AbstractImportCommand {

  private AdminMetadata parsedObjects = null;

  /**
   * Command for previewing metadata prior to an import operation.
   *
   * @param principal the principal whose context the query is executed in
   * @param input an input stream for the data
   * @return this command instance
   * @throws CommandException if command execution fails
   */
  public PreviewImportCommand execute(final DfxPrincipal principal, final InputStream input) throws CommandException {
    this.input = input;
    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    // The model loader needs the locale set before the handler is built and the parse starts.
    modelLoader.setDefaultLocale(getDefaultLocale());
    final MetHandler handler = new MetHandler(getPrincipal(), getDefaultLocale(), getExistingModels(), getDataTypes());
    try {
      // The handler collects objects while parsing, so the parsed result is read only after parse
      // returns without an error.
      getParser(handler).parse(new InputSource(input));
      parsedObjects = handler.getParsedObjects();
    } catch (final Throwable th) {
      // Dumps the handler's parse stack before rethrowing. On failure, getResult keeps its
      // previous value, which is null on a fresh instance.
      handler.printParseStack();
      throw new CommandException(th);
    }
  }

  public AdminMetadata getResult() {
    return parsedObjects;
  }
}
