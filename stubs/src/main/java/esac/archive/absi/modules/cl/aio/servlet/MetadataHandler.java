/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.servlet;

/** A metadata request handler; the project only declares fields of this type. */
public class MetadataHandler {
}
