/*
 * Defines reusable Gatling HTTP request builders for a Bitbucket server load test, grouped in an
 * object that scenarios reach as Bitbucket.getProjects and so on. Every request sends basic auth
 * from userName and password plus one of the headers_ maps, none of which are defined here, so
 * they come from the inherited HelperClass scope. Path pieces like ${projectKey} are Gatling
 * expressions resolved against each virtual user's session when the request runs, and several
 * requests save response values into that session for later ones. So the order in which a scenario
 * chains them matters: the token, commit id and pull request id must be captured before the
 * requests that read them.
 */
package application.bitbucket

import io.gatling.core.Predef._
import io.gatling.http.Predef._
import helper.HelperClass

/**
 * As a trait extending Simulation, it is mixed into a concrete simulation class, which supplies
 * the scenarios that chain these requests.
 */
trait Bitbucket extends Simulation with HelperClass {

    /**
     * The vals are immutable builders, so one instance serves every virtual user; per-user values
     * enter only when the ${...} expressions are resolved at run time.
     */
    object Bitbucket {
      val getProjects = http("/projects")
          .get("/projects")
          .headers(headers_0)
          .basicAuth(userName,password)

      val getPullRequestCount = http("/rest/api/latest/inbox/pull-requests/count")
          .get("/rest/api/latest/inbox/pull-requests/count")
          .headers(headers_1)
          .basicAuth(userName,password)

      val getAdminSettings = http("/rest/api/latest/users/admin/settings")
          .get("/rest/api/latest/users/admin/settings")
          .headers(headers_1)
          .basicAuth(userName,password)

      val getRecentRepos = http("/rest/api/latest/profile/recent/repos")
          .get("/rest/api/latest/profile/recent/repos?avatarSize=64&limit=10")
          .headers(headers_1)
          .basicAuth(userName,password)

      /**
       * The report name keeps {projectKey} literal because only ${...} is interpolated, so
       * requests for different projects are counted on one stats line rather than one line per
       * key.
       */
      val getProject = http("/projects/{projectKey}")
          .get("/projects/${projectKey}")
          .headers(headers_0)
          .basicAuth(userName,password)

      val getProjectRepos = http("/rest/api/latest/projects/{projectKey}/repos")
          .get("/rest/api/latest/projects/${projectKey}/repos?avatarSize=48&start=0&limit=25")
          .headers(headers_2)
          .basicAuth(userName,password)

      /**
       * Loads the create-repository form and stores the value attribute of the first input named
       * atl_token under atl_token; if no such input exists the check fails, the request is marked
       * failed and nothing is saved.
       */
      val getCreateRepo = http("/projects/{projectKey}/repos?create")
          .get("/projects/${projectKey}/repos?create")
          .headers(headers_0)
          .basicAuth(userName,password)
          .check(css("input[name='atl_token']","value").find.saveAs("atl_token"))

      /**
       * Must follow getCreateRepo in the same user session because it posts back the atl_token
       * captured there; without it the ${atl_token} expression cannot resolve and the request
       * fails before being sent. repoName must also already be in the session.
       */
      val postCreateRepo = http("post/projects/{projectKey}/repos?create")
          .post("/projects/${projectKey}/repos?create")
          .headers(headers_0)
          .basicAuth(userName,password)
          .formParam("name","${repoName}")
          .formParam("scmId","git")
          .formParam("forkable","true")
          .formParam("submit","Create repository")
          .formParam("atl_token","${atl_token}")

      /**
       * The repository slug is fixed as test here, so this browses the same repository whatever
       * repoName the session holds.
       */
      val getBrowseRepo = http("/projects/{projectKey}/repos/test/browse")
          .get("/projects/${projectKey}/repos/test/browse")
          .headers(headers_0)
          .basicAuth(userName,password)

      val getWatchRepo = http("/rest/chaperone/1/chaperone/watch-repository")
          .get("/rest/chaperone/1/chaperone/watch-repository")
          .headers(headers_1)
          .basicAuth(userName,password)

      val getReadMe = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/raw/README")
          .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/raw/README")
          .headers(headers_getReadMe)
          .basicAuth(userName,password)

      /**
       * Lists last-modified files as of ${lastCommitId}, so getLatestCommits must have run earlier
       * for this user.
       */
      val getLatestRepoFiles = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/last-modified?at={lastCommitId}")
          .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/last-modified?at=${lastCommitId}")
          .headers(headers_1)
          .basicAuth(userName,password)

      /**
       * Asks for a single commit and saves the first id found anywhere in the JSON as
       * lastCommitId, which getLatestRepoFiles and getBuildStatus then read.
       */
      val getLatestCommits = http("/rest/api/1.0/projects/{projectKey}/repos/{encodedRepoName}/commits?limit=1")
          .get("/rest/api/1.0/projects/${projectKey}/repos/${encodedRepoName}/commits?limit=1")
          .headers(headers_1)
          .basicAuth(userName,password)
          .check(jsonPath("$..id").saveAs("lastCommitId"))

      val getCurrentPullRequests = http("/projects/projectKey/repos/repoName/pull-requests")
          .get("/projects/${projectKey}/repos/${encodedRepoName}/pull-requests")
          .headers(headers_0)
          .basicAuth(userName,password)
	
	  /**
	   * Captures atl_token the same way as getCreateRepo but from the pull request form; it
	   * overwrites any token already in the session, so postCreatePullRequest picks up this newer
	   * one.
	   */
	  val getCreatePullRequest = http("/projects/{projectKey}/repos/{encodedRepoName}/pull-requests?create")
	      .get("/projects/${projectKey}/repos/${encodedRepoName}/pull-requests?create")
	      .headers(headers_0)
	      .basicAuth(userName,password)
          .check(css("input[name='atl_token']","value").find.saveAs("atl_token"))
	      
      val getBuildStatus = http("/rest/build-status/latest/commits/stats/{lastCommitId}")
 		  .get("/rest/build-status/latest/commits/stats/${lastCommitId}")
 		  .headers(headers_3)
 		  .basicAuth(userName,password)
 		  
      // findAll keeps every matching id as a list under branchIds rather than only the first; if
      // nothing matches, the check fails.
      val getBranches = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/branches?start=0&limit=20&filterText=")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/branches?start=0&limit=20&filterText=")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      .check(jsonPath("$..id").findAll.saveAs("branchIds"))
	      
      // Opens a pull request inside one repository, since repoId is sent as both source and
      // target; repoId, fromBranchId, toBranchId and pullReqTitle must already be in the session,
      // and reviewers is sent empty.
      val postCreatePullRequest = http("/projects/{projectKey}/repos/{encodedRepoName}/pull-requests?create")
	      .post("/projects/${projectKey}/repos/${encodedRepoName}/pull-requests?create")
	      .headers(headers_0)
	      .basicAuth(userName,password)
	      .formParam("fromRepoId","${repoId}")
	      .formParam("fromBranch","${fromBranchId}")
	      .formParam("toRepoId","${repoId}")
	      .formParam("toBranch","${toBranchId}")
	      .formParam("title","${pullReqTitle}")
	      .formParam("description","New Pull Request")
	      .formParam("reviewers","")
	      .formParam("atl_token","${atl_token}")
	      
	 	  val getSettingPullRequests = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/settings/pull-requests")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/settings/pull-requests")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	 	  // With limit=1 the first id found in the response is saved as pullReqID; every request
	 	  // below that builds its path from ${pullReqID} depends on this running first.
	 	  val getPullRequest = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests?limit=1")
	 	  .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests?limit=1")
	 	  .headers(headers_2)
	 	  .basicAuth(userName,password)
	 	  .check(jsonPath("$..id").saveAs("pullReqID"))
 	  
 	  val getPullRequestActivities = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/activities?start=0&limit=25&avatarSize=64&markup=true")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/activities?start=0&limit=25&avatarSize=64&markup=true")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  val getPullRequestIssues = http("/rest/jira/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/issues")
	      .get("/rest/jira/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/issues")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  val getPullRequestCleanUp = http("/rest/pull-request-cleanup/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}")
	      .get("/rest/pull-request-cleanup/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}?deleteSourceRef=true&retargetDependents=true")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  val getPullRequestOverview = http("/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/overview")
	      .get("/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/overview")
	      .headers(headers_0)
	      .basicAuth(userName,password)
	      
      val getPullRequestMerge = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/merge")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/merge")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  val getPullRequestRebase = http("/rest/git/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/rebase")
	      .get("/rest/git/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/rebase")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  val getPullRequestChanges = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/changes")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/changes?start=0&limit=1000&changeScope=unreviewed")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  /**
	   * Saves the first field named toString found in the diff JSON as diffFilePath, which
	   * getPullRequestDiffFiles appends to its own path.
	   */
	  val getPullRequestDiff = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/diff")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/diff")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      .check(jsonPath("$..toString").saveAs("diffFilePath"))
	      
	  /**
	   * Needs both pullReqID and diffFilePath from earlier getPullRequest and getPullRequestDiff
	   * calls, or the path cannot be built and the request fails.
	   */
	  val getPullRequestDiffFiles = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/diff/{diffFilePath}")
	      .get("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/diff/${diffFilePath}?avatarSize=64&markup=true&whitespace&contextLines=-1&withComments=true&autoSrcPath=undefined")
	      .headers(headers_2)
	      .basicAuth(userName,password)
	      
	  val getSideBySideDiscovery = http("/rest/chaperone/1/chaperone/side-by-side-diff-discovery")
	      .get("/rest/chaperone/1/chaperone/side-by-side-diff-discovery")
	      .headers(headers_3)
	      .basicAuth(userName,password)
	      
	  /**
	   * ElFileBody loads the JSON template file and resolves any ${...} expressions inside it
	   * against the session, and asJson marks the body as JSON; the comment goes to the pull
	   * request held in ${pullReqID}.
	   */
	  val postPullRequestComment = http("/rest/api/latest/projects/{projectKey}/repos/{encodedRepoName}/pull-requests/{pullReqID}/comments")
 	      .post("/rest/api/latest/projects/${projectKey}/repos/${encodedRepoName}/pull-requests/${pullReqID}/comments?diffType=EFFECTIVE&markup=true&avatarSize=64")
 	      .headers(headers_0)
 	      .body(ElFileBody("Bitbucket_PullRequest_Commit.json")).asJson
 	      .basicAuth(userName,password)
 	      
 	  val getUsers = http("/admin/users")
          .get("/admin/users")
          .headers(headers_0)
          .basicAuth(userName,password)
}
}
