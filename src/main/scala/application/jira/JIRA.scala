package application.jira

import io.gatling.core.Predef._
import io.gatling.http.Predef._
import helper.HelperClass

trait JIRA extends Simulation with HelperClass {

  object JIRA {

    val getJIRALoginPage = http("/login.jsp")
      .get("/login.jsp")
      .headers(headers_0)
      .basicAuth(userName,password)

    val postUserIDPwd = http("post/login.jsp")
      .post("/login.jsp")
      .headers(headers_0)
      .basicAuth(userName,password)
      .formParam("os_username", userName)
      .formParam("os_password", password)
      .formParam("login", "Log In")

    val getJIRADashboard = http("/secure/Dashboard.jspa")
      .get("/secure/Dashboard.jspa")
      .headers(headers_0)
      .basicAuth(userName,password)

    val getGadgetIssueTable = http("/rest/gadget/1.0/issueTable/jql")
      .get("/rest/gadget/1.0/issueTable/jql?num=10&tableContext=jira.table.cols.dashboard&addDefault=true&enableSorting=true&paging=true&showActions=true&jql=assignee+%3D+currentUser()+AND+resolution+%3D+unresolved+ORDER+BY+priority+DESC&sortBy=&startIndex=0")
      .headers(headers_1)
      .basicAuth(userName,password)

    val getTroubleShooting = http("/rest/troubleshooting/1.0/check")
      .get("/rest/troubleshooting/1.0/check/")
      .headers(headers_1)
      .basicAuth(userName,password)

    val getActivityStream = http("/rest/activity-stream/1.0/preferences")
      .get("/rest/activity-stream/1.0/preferences")
      .headers(headers_1)
      .basicAuth(userName,password)

    val getPluginStream = http("/plugins/servlet/streams")
      .get("/plugins/servlet/streams?maxResults=5&relativeLinks=true")
      .headers(headers_3)
      .basicAuth(userName,password)

    /**
     * Saves the atl_token and formToken pair that postIssue sends back.
     */
    val postCreateDialog = http("/secure/QuickCreateIssue!default.jspa")
      .post("/secure/QuickCreateIssue!default.jspa?decorator=none")
      .headers(headers_2)
      .basicAuth(userName,password)
      .check(jsonPath("$.atl_token").saveAs("atl_token"))
      .check(jsonPath("$.formToken").saveAs("formToken"))

    val postIssue = http("/secure/QuickCreateIssue.jspa")
      .post("/secure/QuickCreateIssue.jspa?decorator=none")
      .headers(headers_2)
      .basicAuth(userName,password)
      .formParam("pid", "${projectId}")
      .formParam("issuetype", "${issueType}")
      .formParam("atl_token", "${atl_token}")
      .formParam("formToken", "${formToken}")
      .formParam("summary", "Data Centre issue")
      .formParam("description", "Created by the performance test")

    /**
     * Saves the atl_token and formToken pair that postEdit sends back.
     */
    val postEditDialog = http("/secure/QuickEditIssue!default.jspa")
      .post("/secure/QuickEditIssue!default.jspa?issueId=${issueid}&decorator=none")
      .headers(headers_2)
      .basicAuth(userName,password)
      .check(jsonPath("$.atl_token").saveAs("atl_token"))
      .check(jsonPath("$.formToken").saveAs("formToken"))

    val postEdit = http("/secure/QuickEditIssue.jspa")
      .post("/secure/QuickEditIssue.jspa?issueId=${issueid}&decorator=none")
      .headers(headers_2)
      .basicAuth(userName,password)
      .formParam("summary", "Data Centre issue edited")
      .formParam("description", "Edited by the performance test")
      .formParam("atl_token", "${atl_token}")
      .formParam("formToken", "${formToken}")

    val postIssueAction = http("/secure/AjaxIssueAction!default.jspa")
      .post("/secure/AjaxIssueAction!default.jspa?decorator=none&issueKey=${issuekey}&prefetch=false")
      .headers(headers_2)
      .basicAuth(userName,password)

    val postComments = http("/rest/api/2/issue/{issuekey}/comment")
      .post("/rest/api/2/issue/${issuekey}/comment")
      .headers(headers_2)
      .basicAuth(userName,password)
      .body(StringBody("""{"body":"New comment"}""")).asJson

    def postJQLQuery(jql: String) = http("/rest/issueNav/1/issueTable")
      .post("/rest/issueNav/1/issueTable")
      .headers(headers_2)
      .basicAuth(userName,password)
      .formParam("startIndex", "0")
      .formParam("layoutKey", "list-view")
      .formParam("jql", jql)
  }

  // The issue page together with the requests the browser fires while rendering it
  val viewAJiraIssue = http("/browse/{issuekey}")
    .get("/browse/${issuekey}")
    .headers(headers_0)
    .basicAuth(userName,password)
    .resources(
      http("/rest/api/2/project/{projectKey}")
        .get("/rest/api/2/project/${projectKey}")
        .headers(headers_1)
        .basicAuth(userName,password),
      http("/rest/api/2/issue/{issuekey}/comment")
        .get("/rest/api/2/issue/${issuekey}/comment")
        .headers(headers_1)
        .basicAuth(userName,password)
    )
}
