/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.sl.server.cmd;

/** Builds the commands of the archive service (the project's factory declares them with its own types). */
public interface ICommandFactory {
}
