/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.cl.aio.bean;

/** The project a request is made for. */
public class ProjectDetails {

	private final String project;

	public ProjectDetails(String project) {
		this.project = project;
	}
}
