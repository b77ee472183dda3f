/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.sl.server.cmd;

/** Base of the project's command factory. */
public abstract class CommandFactory implements ICommandFactory {
}
