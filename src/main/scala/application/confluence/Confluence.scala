/*
 * Builds Gatling HTTP requests for a wiki server's create, view, search, like, edit and comment
 * flows, grouped in the Confluence object for scenarios to chain. The requests share state through
 * the virtual user's session. getCreatePageDialog saves atl_token, parentPageId and pageID,
 * getDisplayPage saves treePageId and rootPageId, and later requests read them through ${...}
 * placeholders. A request that uses an id must therefore run after the one that saves it.
 */
package application.confluence

import io.gatling.core.Predef._
import io.gatling.http.Predef._
import helper.HelperClass

/**
 * The headers maps and the userName and password credentials are not defined here and come in
 * through HelperClass.
 */
trait Confluence extends Simulation with HelperClass{

  object Confluence{

    /**
     * Each css check uses find without optional, so a form lacking the input fails the request.
     * The draftId value is stored as pageID: a form with draftId 42 leaves pageID = 42.
     */
    val getCreatePageDialog  =
      http("/pages/createpage.action")
        .get("/pages/createpage.action?spaceKey=${spaceKey}&src=quick-create")
        .headers(headers_0)
        .basicAuth(userName,password)
        .check(css("input[name='atl_token']","value")
          .find
          .saveAs("atl_token"))
        .check(css("input[name='parentPageId']","value")
          .find
          .saveAs("parentPageId"))
        .check(css("input[name='draftId']","value")
          .find
          .saveAs("pageID"))
    val getMacroBrowser = http("/plugins/macrobrowser/browse-macros.action")
      .get("/plugins/macrobrowser/browse-macros.action?detailed=false")
      .headers(headers_1)
    val getJiraAnywhereServers = http("/rest/jiraanywhere/1.0/servers9")
      .get("/rest/jiraanywhere/1.0/servers")
      .headers(headers_1)
    /**
     * Sent before any page id exists, so it needs only spaceKey and atl_token.
     */
    val postStartHeartBeatActivity = http("/json/startheartbeatactivity.action")
      .post("/json/startheartbeatactivity.action")
      .headers(headers_20)
      .formParam("dataType", "json")
      .formParam("draftType", "page")
      .formParam("spaceKey", "${spaceKey}")
      .formParam("atl_token", "${atl_token}")
    /**
     * Adds contentId from pageID, so it must follow getCreatePageDialog.
     */
    val postStartHeartBeatActivityWithID = http("/json/startheartbeatactivity.action")
      .post("/json/startheartbeatactivity.action")
      .headers(headers_20)
      .formParam("dataType", "json")
      .formParam("draftType", "page")
      .formParam("contentId", "${pageID}")
      .formParam("spaceKey", "${spaceKey}")
      .formParam("atl_token", "${atl_token}")
    /**
     * Fails if sent before pageID is saved, because ${pageID} cannot be resolved.
     */
    val postStopHeartBeatActivity = http("/json/stopheartbeatactivity.action")
      .post("/json/stopheartbeatactivity.action")
      .headers(headers_20)
      .formParam("dataType", "json")
      .formParam("contentId", "${pageID}")
      .formParam("draftType", "page")
      .formParam("atl_token", "${atl_token}")
    val getShortcutLinkConfig = http("/rest/autoconvert/latest/shortcutlinkconfigurations")
      .get("/rest/autoconvert/latest/shortcutlinkconfigurations")
      .headers(headers_1)
    /**
     * existingDraftId and pageId are fixed in the query string; only spaceKey comes from the
     * session.
     */
    val getDraftMessage = http("/rest/tinymce/1/drafts/message")
      .get("/rest/tinymce/1/drafts/message?existingDraftId=1310731&pageId=0&type=page&spaceKey=${spaceKey}")
      .headers(headers_43)
    val getQuickCreate = http("/rest/create-dialog/1.0/storage/quick-create")
      .get("/rest/create-dialog/1.0/storage/quick-create")
      .headers(headers_1)
    val putQuickCreate = http("/rest/create-dialog/1.0/storage/quick-create")
      .put("/rest/create-dialog/1.0/storage/quick-create")
      .headers(headers_1)
    /**
     * Creates the page as a draft; ElFileBody resolves the template's placeholders from the
     * session at send time, and asJson adds JSON content headers.
     */
    val postContent = http("/rest/api/content")
      .post("/rest/api/content?status=draft")
      .headers(headers_20)
      .body(ElFileBody("confluence_new_page_content.json"))
      .asJson

    /**
     * Needs spaceKey and encodedPageName in the session. The third check re-reads rootPageId and
     * stores it as parentPageId, replacing the value getCreatePageDialog saved.
     */
    val getDisplayPage = http("/display/")
      .get("/display/${spaceKey}/${encodedPageName}")
      .headers(headers_0)
      .check(css("input[name='treePageId']","value")
        .find
        .saveAs("treePageId"))
      .check(css("input[name='rootPageId']","value")
        .find
        .saveAs("rootPageId"))
      .check(css("input[name='rootPageId']","value")
        .find
        .saveAs("parentPageId"))
      .basicAuth(userName,password)

    /**
     * This and the next reads use treePageId, so they only work after getDisplayPage.
     */
    val getNotificationCount = http("/rest/mywork/latest/status/notification/count")
      .get("/rest/mywork/latest/status/notification/count?pageid=${treePageId}")
      .headers(headers_1)
    val getEditorLoader = http("/plugins/editor-loader/editor.action")
      .get("/plugins/editor-loader/editor.action?parentPageId=${rootPageId}&pageId=${treePageId}&spaceKey=${spaceKey}")
      .headers(headers_1)
    val getHighlightingPanelItems = http("/rest/highlighting/1.0/panel-items")
      .get("/rest/highlighting/1.0/panel-items?pageId=${treePageId}")
      .headers(headers_1)
    val getContentLikes = http("/rest/likes/1.0/content")
      .get("/rest/likes/1.0/content/${treePageId}/likes?commentLikes=true")
      .headers(headers_1)
    val getWatchState = http("/rest/watch-button/1.0/watchState")
      .get("/rest/watch-button/1.0/watchState/${treePageId}")
      .headers(headers_1)
    val getInlineComments = http("/rest/inlinecomments/1.0/comments")
      .get("/rest/inlinecomments/1.0/comments?containerId=${treePageId}")
      .headers(headers_1)

    /**
     * pageTitle goes into the query as stored, while getCQLExpressions uses encodedTitle; both
     * must be set before searching.
     */
    val getQuickNavSearch = http("/rest/quicknav/1/search")
      .get("/rest/quicknav/1/search?query=${pageTitle}")
      .headers(headers_1)

    val getSearchSite = http("/dosearchsite.action")
      .get("/dosearchsite.action?queryString=${pageTitle}")
      .headers(headers_0)

    val getCQLExpressions = http("/rest/cql/expressions")
      .get("/rest/cql/expressions?cql=siteSearch%20~%20%22${encodedTitle}%22")
      .headers(headers_1)

    /**
     * Unlike its neighbours, this request sends basic auth, and its user and paging parameters are
     * fixed in the URL.
     */
    val getCQLSearch = http("/rest/cql/expressions")
      .get("/rest/searchv3/1.0/cqlSearch?user=admin&cql=siteSearch+~+%22${pageTitle}%22&start=0&limit=10&excerpt=highlight&includeArchivedSpaces=false")
      .headers(headers_1)
      .basicAuth(userName,password)

    val getCQLFields = http("/rest/cql/fields")
      .get("/rest/cql/fields?filter=withUiSupport")
      .headers(headers_1)

    val getCQLContentTypes = http("/rest/cql/contenttype?category=all")
      .get("/rest/cql/contenttypes?category=all")
      .headers(headers_1)

    /**
     * rootPageId serves as both pageId and ancestors; treePageId selects the page to expand.
     */
    val getNaturalChildren = http("/plugins/pagetree/naturalchildren.action")
      .get("/plugins/pagetree/naturalchildren.action?decorator=none&excerpt=false&sort=position&reverse=false&disableLinks=false&expandCurrent=true&hasRoot=true&pageId=${rootPageId}&treeId=0&startDepth=0&mobile=false&ancestors=${rootPageId}&treePageId=${treePageId}")
      .headers(headers_1)

    val postPageLikes = http("/rest/likes/1.0/content/treePageId/likes")
      .post("/rest/likes/1.0/content/${treePageId}/likes")
      .headers(headers_likes)

    /**
     * Overwrites atl_token with the response's atlToken field, so later edits send this token; a
     * response without it fails the check.
     */
    val getPageContent = http("/rest/tinymce/1/content/pageID.json")
      .get("/rest/tinymce/1/content/${pageID}.json")
      .headers(headers_edit_page)
      .check(jsonPath("$.atlToken")
        .saveAs("atl_token"))

    val getContent = http("/rest/api/content/pageID?expand")
      .get("/rest/api/content/${pageID}?expand=history.createdBy.status%2Chistory.contributors.publishers.users.status%2Cchildren.comment.version.by.status")
      .headers(headers_2)

    val getContentLabels = http("/rest/ui/1.0/content/pageID/labels")
      .get("/rest/ui/1.0/content/${pageID}/labels")
      .headers(headers_edit_page)

    /**
     * Publishes the edit to pageID with status=current, resolving its JSON template against the
     * session like postContent.
     */
    val putEditedContent = http("/rest/api/content")
      .put("/rest/api/content/${pageID}?status=current")
      .headers(headers_likes)
      .body(ElFileBody("Confluence_Edited_Page_Content.json"))
      .asJson

    /**
     * Posts a fixed HTML comment with watching off, on whatever page pageID names.
     */
    val postComment = http("/rest/tinymce/1/content/pageID/comment")
      .post("/rest/tinymce/1/content/${pageID}/comment?actions=true")
      .headers(headers_page_comment)
      .formParam("html", "<p>New comment</p>")
      .formParam("watch", "false")

  }
  // The page view together with the requests the browser fires while rendering it
  val viewAConfluencePage = Confluence.getDisplayPage
    .resources(
      Confluence.getNotificationCount,
      Confluence.getEditorLoader,
      Confluence.getHighlightingPanelItems,
      Confluence.getContentLikes,
      Confluence.getWatchState,
      Confluence.getInlineComments,
      Confluence.getNaturalChildren
    )

}
