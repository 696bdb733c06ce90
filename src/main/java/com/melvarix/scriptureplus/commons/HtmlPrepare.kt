/*
 * Turns HTML fragments into complete pages whose style sheets are built at call time, with one
 * builder per kind of content. Every public builder passes the fragment through clean, which drops
 * line feeds, and places it under a fixed head of CSS. Font sizes and line heights come from
 * AppRun's scaling helpers. Most builders also take text colors from the activity theme through
 * getHexaColorFromAttr. The object holds no state, so each call reflects the theme and scaling in
 * effect at that moment. Font files are named by relative paths, which resolve against the base
 * URL the page is loaded with.
 */
package com.melvarix.scriptureplus.commons

import android.util.TypedValue

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.R

/**
 * A stateless singleton whose methods share no fields, so they can be called in any order by any
 * caller that holds an AppCompatActivity. The themed builders repeat most of one style sheet,
 * copied into each method rather than composed from shared pieces. A change to a common rule such
 * as img, table or .footnote must therefore be made in every method that should receive it. Only
 * ${...} expressions inside the raw strings are evaluated. Braced names without a dollar sign,
 * such as {body_font_size}, pass into the CSS as the literal text shown.
 */
object HtmlPrepare {

    /**
     * Removes every line-feed character from the fragment and nothing else, so carriage returns,
     * tabs and runs of spaces stay. Every builder calls it before embedding the fragment, so the
     * body content of each returned page is a single line even when the input spanned many. Line
     * feeds are deleted rather than replaced with a space, so text on adjacent lines is joined
     * directly. Inside a pre block, or where a newline was the only separator between words, the
     * rendered words touch. An empty input gives an empty string.
     */
    private fun clean( html: String ): String {
        // Worked example: the fragment <p>one, a line feed, two</p> becomes <p>onetwo</p>, and a
        // carriage return followed by a line feed leaves the carriage return in place. Kotlin's
        // replace with two String arguments matches literally, not as a regular expression, so no
        // character in the pattern is special. It returns a new string, and the caller's fragment
        // is left as it was.
        return html.replace("\n", "")
    }

    /**
     * Builds the simplest page. It does no theme lookup, so it needs no activity, and the sheet
     * sets no text color, leaving the renderer's default. The body uses the sf_ui_text_regular
     * file under the family name MyFont, at a size scaled from 16 by AppRun.calculateFontSize.
     * There is no wrapping div and no rule for images, tables, links or footnotes, so everything
     * except the body font is laid out with renderer defaults. Content that needs theme-driven
     * colors has to go through one of the builders that take an activity.
     */
    fun speaker( html: String ) : String {
        // The raw string starts with a space and a line break before <html>, and its indentation
        // is kept because trimIndent is not applied. HTML parsers skip that whitespace before the
        // root element. The font size goes through toInt, which truncates toward zero, so if
        // calculateFontSize returned 17.9 the CSS would read 17px, not 18px. The expression runs
        // once per call, so a later change to AppRun's scaling only shows after this method is
        // called again and the page is reloaded.
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/sf_ui_text_regular.otf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(16f).toInt()}px;
                        }
                    </style>
                </head>
                <body>
                    ${clean(html)}
                </body>
            </html>"""
    }

    /**
     * Builds the themed page with the largest base text: body size scaled from 18 and line height
     * scaled from 26, using the Charter file under the name MyFont. Body text, .title, h1 to h3,
     * body-text and .odd take the theme attribute ColorTextFont. Blockquote takes
     * ColorTextFontBlockQuote and td takes ColorTextBlockQuote, and each is resolved again
     * wherever it appears. Its .footer rule sets only a color, unlike the centred 16px footer in
     * the other themed builders. The fragment sits in an html-full-content div, which is full
     * width and hides horizontal overflow, so wide content is clipped rather than scrolled
     * sideways.
     */
    fun snippet( html: String, activity: AppCompatActivity ) : String {
        // Each ${...} call runs while the string is built, in text order. A lookup that throws
        // inside getHexaColorFromAttr gives #000000 for that rule alone without stopping the
        // others. Rules marked !important, such as the img width of 80% and height auto, win over
        // inline styles and width or height attributes in the fragment, so images render at 80% of
        // their container. The iframe rule removes embedded frames from layout entirely, so any
        // iframe in the fragment takes no space. Elements inside .tableWrapper scroll on their own
        // because of overflow auto, even though the outer div hides horizontal overflow.
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/charter_regular.ttf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(18f).toInt()}px;
                            line-height : ${AppRun.calculateInterlineSize(26f).toInt()}px;
                            margin-left:0px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        iframe {
                            display: none;
                        }
                        
                        img {
                            display: block;
                            margin-left: auto;
                            margin-right: auto;
                            width: 80% !important;
                            height: auto!important;
                          }

                        a {
                            color: #2E70B1;
                            text-decoration: none;
                        }
                        
                        .general-info{
                            background-color : #F1F1F3;
                            margin-bottom: 25px;
                        }
                        
                        .flex-container {
                            display: flex;
                            flex-direction: row;
                            flex-wrap: nowrap;
                            justify-content: flex-start;
                            align-content: stretch;
                            align-items: flex-start;
                        }
                        
                        .flex-item {
                            flex: 1 1 auto;
                            align-self: flex-end;
                        }
                        
                        .text-content {
                            font-family: 'Charter';
                        }
                        
                        .button-ios {
                            box-shadow: 0 0px 8px 0 rgba(0, 0, 0, 0.10), 0 0px 15px 0 rgba(0, 0, 0, 0.08);
                            border-radius: 30px;
                            padding: 7px;
                            padding-right: 10px;
                            margin-right:20px;
                            background-color: #fff;
                            height: auto;
                            flex: 0 1 auto;
                            align-self: flex-end;
                        }
                        
                        .container {
                            flex: 1;
                            background-color: white;
                        }
                        
                        .content {
                            padding-right: 30px;
                            padding-left: 30px;
                            padding-top: 20px;
                            padding-bottom: 20px;
                        }
                        
                        .subtitle {
                            font-size: {body_font_size}px;
                            margin-top: 10px;
                            margin-bottom: 10px;
                            text-align: center;
                            background-color: transparent;
                            color: #555555;
                        }
                        
                        
                        .title {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            font-size: {title1_font_size}px;
                            text-align: center;
                            background-color: transparent;
                            margin-top: 10px;
                            margin-bottom: 10px;
                        }
                        
                        .see-footnote {
                            font-size: 13px;
                            color: #777777;
                            vertical-align: top;
                            position: relative;
                            top: -0.25em;
                        }
                        
                        blockquote {
                            font-weight: normal;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFontBlockQuote, activity)} ;
                            margin-left: 20px;
                            margin-right: 0px;
                        }
                        
                        h1 {
                            font-size: {title1_font_size}px;
                            margin-left: 20px;
                            font-weight: 600;
                            margin-top: 15px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h2 {
                            margin-left: {title2_font_size}px;
                            font-size: 22px;
                            font-weight: 600;
                            margin-top: 5px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h3 {
                            font-size: {title3_font_size}px;
                            margin-top: 2px;
                            font-weight: 600;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            
                        }
                        
                        table td p{
                            margin-left: 0px !important;
                        }
                        .title-view{
                            margin-top: 50px;
                            margin-bottom: 30px;
                        }
                        
                        .footer {
                            color: #AAAAAA;
                        }
                        
                        b {
                            font-weight: bold;
                        }
                        
                        em {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        i {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        strong {
                            font-weight: bold;
                        }
                        
                        u { }
                        
                        body-text {
                            font-size: {body_font_size}px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }

                        .knowhyNumber {
                            font-size: 17px;
                            font-weight: bold;
                            text-align: center;
                            margin-top: 7;
                            flex: 2;
                        }
                        
                        table {
                            border-collapse: collapse;
                            border: 1px solid #555555;
                            padding: 0;
                            margin-bottom: 30px;
                        }
                        
                        th {
                            background-color: #5B9BD5;
                            color: white;
                            font-weight: bold;
                            text-align: center;
                            padding: 5px;
                            align-items: center;
                        }
                        
                        td {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextBlockQuote, activity)};
                            text-align: left;
                            padding: 5px;
                            width: auto !important;
                        }
                        
                        table.chiasmus {
                            border-collapse: collapse;
                            border: 0px solid #555555;
                            padding: 0;
                            margin: 0 auto;
                            margin-bottom: 30px;
                        }
                        
                        th.chiasmus {
                            background-color: white;
                            color: #555555;
                            font-weight: bold;
                            text-align: center;
                            padding: 2px;
                            align-items: center;
                        }
                        
                        td.chiasmus {
                            color: #555555;
                            text-align: left;
                            padding: 2px;
                        }
                        
                        .tableWrapper {
                            overflow: auto;
                        }
                        
                        .odd {
                            background-color: transparent;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)} !important;
                        }
                        
                        .even {
                            background-color: #DEEAF6;
                        }
                        
                        /*.container {
                         flex-direction: row;
                         }*/
                        
                        .label {
                            width: 35px;
                        }
                        
                        .ol {
                            margin-left: 10px;
                        }
                        
                        .ul {
                            margin-left: 5px;
                        }
                        
                        .footnotes {
                            margin-left: 10px;
                        }
                        
                        .footnote {
                            margin-left: 0px;
                            list-style-type: none;
                            margin-bottom: 2em;
                        }
                        
                        .footnote-label {
                            margin-left: -15px;
                        }
                        
                        .textContainer {
                            flex: 1;
                        }
                        
                        .footnoteLine {
                            border-bottom: 1px solid #777777;
                            margin-top: 10px;
                            margin-bottom: 15px;
                        }
                        
                        .html-full-content {
                            width:100%; 
                            overflow-x:hidden
                        }

                    </style>
                </head>
                <body>
                    <div class="html-full-content">
                       ${clean(html)}
                    </div>
                </body>
            </html>"""
    }

    /**
     * Uses the same sheet as snippet with two changes. The base size is scaled from 17 instead of
     * 18. The .footer rule centres footer text at 16px with a 27px line height, in the same color
     * that the a rule gives links. The line height is still scaled from 26, as in snippet. As
     * there, the fragment sits inside the html-full-content div, and the three theme attributes
     * color body text and headings, blockquotes, and table cells. Like every builder here it
     * returns a new string on each call and changes nothing outside it.
     */
    fun knoWhy( html: String, activity: AppCompatActivity ) : String {
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/charter_regular.ttf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(17f).toInt()}px;
                            line-height : ${AppRun.calculateInterlineSize(26f).toInt()}px;
                            margin-left:0px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        iframe {
                            display: none;
                        }
                        
                        img {
                            display: block;
                            margin-left: auto;
                            margin-right: auto;
                            width: 80% !important;
                            height: auto!important;
                          }

                        a {
                            color: #2E70B1;
                            text-decoration: none;
                        }
                        
                        .general-info{
                            background-color : #F1F1F3;
                            margin-bottom: 25px;
                        }
                        
                        .flex-container {
                            display: flex;
                            flex-direction: row;
                            flex-wrap: nowrap;
                            justify-content: flex-start;
                            align-content: stretch;
                            align-items: flex-start;
                        }
                        
                        .flex-item {
                            flex: 1 1 auto;
                            align-self: flex-end;
                        }
                        
                        .text-content {
                            font-family: 'Charter';
                        }
                        
                        .button-ios {
                            box-shadow: 0 0px 8px 0 rgba(0, 0, 0, 0.10), 0 0px 15px 0 rgba(0, 0, 0, 0.08);
                            border-radius: 30px;
                            padding: 7px;
                            padding-right: 10px;
                            margin-right:20px;
                            background-color: #fff;
                            height: auto;
                            flex: 0 1 auto;
                            align-self: flex-end;
                        }
                        
                        .container {
                            flex: 1;
                            background-color: white;
                        }
                        
                        .content {
                            padding-right: 30px;
                            padding-left: 30px;
                            padding-top: 20px;
                            padding-bottom: 20px;
                        }
                        
                        .subtitle {
                            font-size: {body_font_size}px;
                            margin-top: 10px;
                            margin-bottom: 10px;
                            text-align: center;
                            background-color: transparent;
                            color: #555555;
                        }
                        
                        
                        .title {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            font-size: {title1_font_size}px;
                            text-align: center;
                            background-color: transparent;
                            margin-top: 10px;
                            margin-bottom: 10px;
                        }
                        
                        .see-footnote {
                            font-size: 13px;
                            color: #777777;
                            vertical-align: top;
                            position: relative;
                            top: -0.25em;
                        }
                        
                        blockquote {
                            font-weight: normal;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFontBlockQuote, activity)} ;
                            margin-left: 20px;
                            margin-right: 0px;
                        }
                        
                        h1 {
                            font-size: {title1_font_size}px;
                            margin-left: 20px;
                            font-weight: 600;
                            margin-top: 15px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h2 {
                            margin-left: {title2_font_size}px;
                            font-size: 22px;
                            font-weight: 600;
                            margin-top: 5px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h3 {
                            font-size: {title3_font_size}px;
                            margin-top: 2px;
                            font-weight: 600;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            
                        }
                        
                        table td p{
                            margin-left: 0px !important;
                        }
                        .title-view{
                            margin-top: 50px;
                            margin-bottom: 30px;
                        }
                        
                        .footer {
                            /*font-family: -apple-system, "HelveticaNeue-Light", "Helvetica Neue Light", "Helvetica Neue", sans-serif-light, sans-serif;*/
                            line-height: 27px;
                            font-size: 16px;
                            text-align: center;
                            color: #2E70B1;
                        }
                        
                        b {
                            font-weight: bold;
                        }
                        
                        em {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        i {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        strong {
                            font-weight: bold;
                        }
                        
                        u { }
                        
                        body-text {
                            font-size: {body_font_size}px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }

                        .knowhyNumber {
                            font-size: 17px;
                            font-weight: bold;
                            text-align: center;
                            margin-top: 7;
                            flex: 2;
                        }
                        
                        table {
                            border-collapse: collapse;
                            border: 1px solid #555555;
                            padding: 0;
                            margin-bottom: 30px;
                        }
                        
                        th {
                            background-color: #5B9BD5;
                            color: white;
                            font-weight: bold;
                            text-align: center;
                            padding: 5px;
                            align-items: center;
                        }
                        
                        td {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextBlockQuote, activity)};
                            text-align: left;
                            padding: 5px;
                            width: auto !important;
                        }
                        
                        table.chiasmus {
                            border-collapse: collapse;
                            border: 0px solid #555555;
                            padding: 0;
                            margin: 0 auto;
                            margin-bottom: 30px;
                        }
                        
                        th.chiasmus {
                            background-color: white;
                            color: #555555;
                            font-weight: bold;
                            text-align: center;
                            padding: 2px;
                            align-items: center;
                        }
                        
                        td.chiasmus {
                            color: #555555;
                            text-align: left;
                            padding: 2px;
                        }
                        
                        .tableWrapper {
                            overflow: auto;
                        }
                        
                        .odd {
                            background-color: transparent;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)} !important;
                        }
                        
                        .even {
                            background-color: #DEEAF6;
                        }
                        
                        /*.container {
                         flex-direction: row;
                         }*/
                        
                        .label {
                            width: 35px;
                        }
                        
                        .ol {
                            margin-left: 10px;
                        }
                        
                        .ul {
                            margin-left: 5px;
                        }
                        
                        .footnotes {
                            margin-left: 10px; 
                        }
                        
                        .footnote {
                            margin-left: 0px;
                            list-style-type: none;
                            margin-bottom: 2em;
                        }
                        
                        .footnote-label {
                            margin-left: -15px;
                        }
                        
                        .textContainer {
                            flex: 1;
                        }
                        
                        .footnoteLine {
                            border-bottom: 1px solid #777777;
                            margin-top: 10px;
                            margin-bottom: 15px;
                        }
                        
                        .html-full-content {
                            width:100%; 
                            overflow-x:hidden
                        }

                    </style>
                </head>
                <body>
                    <div class="html-full-content">
                       ${clean(html)}
                    </div>
                </body>
            </html>"""
    }

    /**
     * Identical to knoWhy except that table also gets width 98% !important. Every table, chiasmus
     * tables included, is therefore sized to 98% of the content width whatever width attributes
     * the fragment gives it. Cells keep width auto !important, so the table layout shares that 98%
     * among columns by their content. table.chiasmus still carries margin 0 auto, which centres it
     * inside the spare 2%, while plain tables set no side margins and stay at the left edge.
     */
    fun evidence( html: String, activity: AppCompatActivity ) : String {
        // Worked example: inside a content area 400px wide, a table becomes 392px wide. A plain
        // table sits at the left with 8px free on its right. A chiasmus table, whose side margins
        // are auto, is centred with 4px on each side. Body size and line height come from
        // calculateFontSize(17f) and calculateInterlineSize(26f), each truncated by toInt as in
        // the other builders, and the colors come from the same theme attributes as in knoWhy.
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/charter_regular.ttf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(17f).toInt()}px;
                            line-height : ${AppRun.calculateInterlineSize(26f).toInt()}px;
                            margin-left:0px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        iframe {
                            display: none;
                        }
                        
                        img {
                            display: block;
                            margin-left: auto;
                            margin-right: auto;
                            width: 80% !important;
                            height: auto!important;
                          }

                        a {
                            color: #2E70B1;
                            text-decoration: none;
                        }
                        
                        .general-info{
                            background-color : #F1F1F3;
                            margin-bottom: 25px;
                        }
                        
                        .flex-container {
                            display: flex;
                            flex-direction: row;
                            flex-wrap: nowrap;
                            justify-content: flex-start;
                            align-content: stretch;
                            align-items: flex-start;
                        }
                        
                        .flex-item {
                            flex: 1 1 auto;
                            align-self: flex-end;
                        }
                        
                        .text-content {
                            font-family: 'Charter';
                        }
                        
                        .button-ios {
                            box-shadow: 0 0px 8px 0 rgba(0, 0, 0, 0.10), 0 0px 15px 0 rgba(0, 0, 0, 0.08);
                            border-radius: 30px;
                            padding: 7px;
                            padding-right: 10px;
                            margin-right:20px;
                            background-color: #fff;
                            height: auto;
                            flex: 0 1 auto;
                            align-self: flex-end;
                        }
                        
                        .container {
                            flex: 1;
                            background-color: white;
                        }
                        
                        .content {
                            padding-right: 30px;
                            padding-left: 30px;
                            padding-top: 20px;
                            padding-bottom: 20px;
                        }
                        
                        .subtitle {
                            font-size: {body_font_size}px;
                            margin-top: 10px;
                            margin-bottom: 10px;
                            text-align: center;
                            background-color: transparent;
                            color: #555555;
                        }
                        
                        
                        .title {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            font-size: {title1_font_size}px;
                            text-align: center;
                            background-color: transparent;
                            margin-top: 10px;
                            margin-bottom: 10px;
                        }
                        
                        .see-footnote {
                            font-size: 13px;
                            color: #777777;
                            vertical-align: top;
                            position: relative;
                            top: -0.25em;
                        }
                        
                        blockquote {
                            font-weight: normal;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFontBlockQuote, activity)} ;
                            margin-left: 20px;
                            margin-right: 0px;
                        }
                        
                        h1 {
                            font-size: {title1_font_size}px;
                            margin-left: 20px;
                            font-weight: 600;
                            margin-top: 15px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h2 {
                            margin-left: {title2_font_size}px;
                            font-size: 22px;
                            font-weight: 600;
                            margin-top: 5px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h3 {
                            font-size: {title3_font_size}px;
                            margin-top: 2px;
                            font-weight: 600;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            
                        }
                        
                        table td p{
                            margin-left: 0px !important;
                        }
                        .title-view{
                            margin-top: 50px;
                            margin-bottom: 30px;
                        }
                        
                        .footer {
                            /*font-family: -apple-system, "HelveticaNeue-Light", "Helvetica Neue Light", "Helvetica Neue", sans-serif-light, sans-serif;*/
                            line-height: 27px;
                            font-size: 16px;
                            text-align: center;
                            color: #2E70B1;
                        }
                        
                        b {
                            font-weight: bold;
                        }
                        
                        em {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        i {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        strong {
                            font-weight: bold;
                        }
                        
                        u { }
                        
                        body-text {
                            font-size: {body_font_size}px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }

                        .knowhyNumber {
                            font-size: 17px;
                            font-weight: bold;
                            text-align: center;
                            margin-top: 7;
                            flex: 2;
                        }
                        
                        table {
                            border-collapse: collapse;
                            border: 1px solid #555555;
                            padding: 0;
                            margin-bottom: 30px;
                            width: 98% !important;
                        }
                        
                        th {
                            background-color: #5B9BD5;
                            color: white;
                            font-weight: bold;
                            text-align: center;
                            padding: 5px;
                            align-items: center;
                        }
                        
                        td {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextBlockQuote, activity)};
                            text-align: left;
                            padding: 5px;
                            width: auto !important;
                        }
                        
                        table.chiasmus {
                            border-collapse: collapse;
                            border: 0px solid #555555;
                            padding: 0;
                            margin: 0 auto;
                            margin-bottom: 30px;
                        }
                        
                        th.chiasmus {
                            background-color: white;
                            color: #555555;
                            font-weight: bold;
                            text-align: center;
                            padding: 2px;
                            align-items: center;
                        }
                        
                        td.chiasmus {
                            color: #555555;
                            text-align: left;
                            padding: 2px;
                        }
                        
                        .tableWrapper {
                            overflow: auto;
                        }
                        
                        .odd {
                            background-color: transparent;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)} !important;
                        }
                        
                        .even {
                            background-color: #DEEAF6;
                        }
                        
                        /*.container {
                         flex-direction: row;
                         }*/
                        
                        .label {
                            width: 35px;
                        }
                        
                        .ol {
                            margin-left: 10px;
                        }
                        
                        .ul {
                            margin-left: 5px;
                        }
                        
                        .footnotes {
                            margin-left: 10px; 
                        }
                        
                        .footnote {
                            margin-left: 0px;
                            list-style-type: none;
                            margin-bottom: 2em;
                        }
                        
                        .footnote-label {
                            margin-left: -15px;
                        }
                        
                        .textContainer {
                            flex: 1;
                        }
                        
                        .footnoteLine {
                            border-bottom: 1px solid #777777;
                            margin-top: 10px;
                            margin-bottom: 15px;
                        }
                        
                        .html-full-content {
                            width:100%; 
                            overflow-x:hidden
                        }

                    </style>
                </head>
                <body>
                    <div class="html-full-content">
                       ${clean(html)}
                    </div>
                </body>
            </html>"""
    }

    /**
     * Follows knoWhy with two changes. h3 gets a 20px left margin like h1. A new h4 rule sets a
     * zero top margin, a 5px bottom margin and the ColorTextFont theme color. h4 sets no font size
     * or weight, so those come from the renderer's h4 defaults while only its color tracks the
     * theme. Tables are not forced to 98% here, so they keep their natural or attribute width as
     * in knoWhy. The wrapper div, image, footnote and footer rules are the same as in knoWhy.
     */
    fun historyTab( html: String, activity: AppCompatActivity ) : String {
        // Headings pick up ColorTextFont when this string is built, so a switch between themes
        // only changes heading and body colors once the page is rebuilt with the current activity.
        // Fixed values, such as the fills of th, .even and .general-info, do not follow the theme
        // at all. th text is set to white on a fixed fill, so header cells look the same in every
        // theme. The h4 color is looked up separately from the other headings and gives the same
        // result because it reads the same attribute.
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/charter_regular.ttf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(17f).toInt()}px;
                            line-height : ${AppRun.calculateInterlineSize(26f).toInt()}px;
                            margin-left:0px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        iframe {
                            display: none;
                        }
                        
                        img {
                            display: block;
                            margin-left: auto;
                            margin-right: auto;
                            width: 80% !important;
                            height: auto!important;
                          }

                        a {
                            color: #2E70B1;
                            text-decoration: none;
                        }
                        
                        .general-info{
                            background-color : #F1F1F3;
                            margin-bottom: 25px;
                        }
                        
                        .flex-container {
                            display: flex;
                            flex-direction: row;
                            flex-wrap: nowrap;
                            justify-content: flex-start;
                            align-content: stretch;
                            align-items: flex-start;
                        }
                        
                        .flex-item {
                            flex: 1 1 auto;
                            align-self: flex-end;
                        }
                        
                        .text-content {
                            font-family: 'Charter';
                        }
                        
                        .button-ios {
                            box-shadow: 0 0px 8px 0 rgba(0, 0, 0, 0.10), 0 0px 15px 0 rgba(0, 0, 0, 0.08);
                            border-radius: 30px;
                            padding: 7px;
                            padding-right: 10px;
                            margin-right:20px;
                            background-color: #fff;
                            height: auto;
                            flex: 0 1 auto;
                            align-self: flex-end;
                        }
                        
                        .container {
                            flex: 1;
                            background-color: white;
                        }
                        
                        .content {
                            padding-right: 30px;
                            padding-left: 30px;
                            padding-top: 20px;
                            padding-bottom: 20px;
                        }
                        
                        .subtitle {
                            font-size: {body_font_size}px;
                            margin-top: 10px;
                            margin-bottom: 10px;
                            text-align: center;
                            background-color: transparent;
                            color: #555555;
                        }
                        
                        
                        .title {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            font-size: {title1_font_size}px;
                            text-align: center;
                            background-color: transparent;
                            margin-top: 10px;
                            margin-bottom: 10px;
                        }
                        
                        .see-footnote {
                            font-size: 13px;
                            color: #777777;
                            vertical-align: top;
                            position: relative;
                            top: -0.25em;
                        }
                        
                        blockquote {
                            font-weight: normal;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFontBlockQuote, activity)} ;
                            margin-left: 20px;
                            margin-right: 0px;
                        }
                        
                        h1 {
                            font-size: {title1_font_size}px;
                            margin-left: 20px;
                            font-weight: 600;
                            margin-top: 15px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h2 {
                            margin-left: {title2_font_size}px;
                            font-size: 22px;
                            font-weight: 600;
                            margin-top: 5px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h3 {
                            font-size: {title3_font_size}px;
                            margin-top: 2px;
                            font-weight: 600;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            margin-left: 20px;
                        }
                        
                        h4 {
                            margin-top: 0px;
                            margin-bottom: 5px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        table td p{
                            margin-left: 0px !important;
                        }
                        .title-view{
                            margin-top: 50px;
                            margin-bottom: 30px;
                        }
                        
                        .footer {
                            /*font-family: -apple-system, "HelveticaNeue-Light", "Helvetica Neue Light", "Helvetica Neue", sans-serif-light, sans-serif;*/
                            line-height: 27px;
                            font-size: 16px;
                            text-align: center;
                            color: #2E70B1;
                        }
                        
                        b {
                            font-weight: bold;
                        }
                        
                        em {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        i {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        strong {
                            font-weight: bold;
                        }
                        
                        u { }
                        
                        body-text {
                            font-size: {body_font_size}px;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }

                        .knowhyNumber {
                            font-size: 17px;
                            font-weight: bold;
                            text-align: center;
                            margin-top: 7;
                            flex: 2;
                        }
                        
                        table {
                            border-collapse: collapse;
                            border: 1px solid #555555;
                            padding: 0;
                            margin-bottom: 30px;
                        }
                        
                        th {
                            background-color: #5B9BD5;
                            color: white;
                            font-weight: bold;
                            text-align: center;
                            padding: 5px;
                            align-items: center;
                        }
                        
                        td {
                            color: ${getHexaColorFromAttr(R.attr.ColorTextBlockQuote, activity)};
                            text-align: left;
                            padding: 5px;
                            width: auto !important;
                        }
                        
                        table.chiasmus {
                            border-collapse: collapse;
                            border: 0px solid #555555;
                            padding: 0;
                            margin: 0 auto;
                            margin-bottom: 30px;
                        }
                        
                        th.chiasmus {
                            background-color: white;
                            color: #555555;
                            font-weight: bold;
                            text-align: center;
                            padding: 2px;
                            align-items: center;
                        }
                        
                        td.chiasmus {
                            color: #555555;
                            text-align: left;
                            padding: 2px;
                        }
                        
                        .tableWrapper {
                            overflow: auto;
                        }
                        
                        .odd {
                            background-color: transparent;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)} !important;
                        }
                        
                        .even {
                            background-color: #DEEAF6;
                        }
                        
                        /*.container {
                         flex-direction: row;
                         }*/
                        
                        .label {
                            width: 35px;
                        }
                        
                        .ol {
                            margin-left: 10px;
                        }
                        
                        .ul {
                            margin-left: 5px;
                        }
                        
                        .footnotes {
                            margin-left: 10px;
                        }
                        
                        .footnote {
                            margin-left: 0px;
                            list-style-type: none;
                            margin-bottom: 2em;
                        }
                        
                        .footnote-label {
                            margin-left: -15px;
                        }
                        
                        .textContainer {
                            flex: 1;
                        }
                        
                        .footnoteLine {
                            border-bottom: 1px solid #777777;
                            margin-top: 10px;
                            margin-bottom: 15px;
                        }
                        
                        .html-full-content {
                            width:100%; 
                            overflow-x:hidden
                        }

                    </style>
                </head>
                <body>
                    <div class="html-full-content">
                       ${clean(html)}
                    </div>
                </body>
            </html>"""
    }

    /**
     * Differs from historyTab, without its h4 rule, in several ways. Table cells use a fixed color
     * rather than ColorTextBlockQuote, .odd rows set no color, body-text is the keyword black, and
     * footnote labels are pulled 10px left instead of 15px. A p rule forces a 5px top margin. An
     * added br rule styles each line break as a block with 10px margins above and below and a 22px
     * line height. Body text, headings and .title still take ColorTextFont from the theme, and
     * blockquotes take ColorTextFontBlockQuote.
     */
    fun commentary( html: String, activity: AppCompatActivity ) : String {
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/charter_regular.ttf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(17f).toInt()}px;
                            line-height : ${AppRun.calculateInterlineSize(26f).toInt()}px;
                            margin-left:0px;
                            color:${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        iframe {
                            display: none;
                        }
                        
                        img {
                            display: block;
                            margin-left: auto;
                            margin-right: auto;
                            width: 80% !important;
                            height: auto!important;
                          }

                        a {
                            color: #2E70B1;
                            text-decoration: none;
                        }
                        
                        .general-info{
                            background-color : #F1F1F3;
                            margin-bottom: 25px;
                        }
                        
                        .flex-container {
                            display: flex;
                            flex-direction: row;
                            flex-wrap: nowrap;
                            justify-content: flex-start;
                            align-content: stretch;
                            align-items: flex-start;
                        }
                        
                        .flex-item {
                            flex: 1 1 auto;
                            align-self: flex-end;
                        }
                        
                        .text-content {
                            font-family: 'Charter';
                        }
                        
                        .button-ios {
                            box-shadow: 0 0px 8px 0 rgba(0, 0, 0, 0.10), 0 0px 15px 0 rgba(0, 0, 0, 0.08);
                            border-radius: 30px;
                            padding: 7px;
                            padding-right: 10px;
                            margin-right:20px;
                            background-color: #fff;
                            height: auto;
                            flex: 0 1 auto;
                            align-self: flex-end;
                        }
                        
                        .container {
                            flex: 1;
                            background-color: white;
                        }
                        
                        .content {
                            padding-right: 30px;
                            padding-left: 30px;
                            padding-top: 20px;
                            padding-bottom: 20px;
                        }
                        
                        .subtitle {
                            font-size: {body_font_size}px;
                            margin-top: 10px;
                            margin-bottom: 10px;
                            text-align: center;
                            background-color: transparent;
                            color: #555555;
                        }
                        
                        
                        .title {
                            color:${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            font-size: {title1_font_size}px;
                            text-align: center;
                            background-color: transparent;
                            margin-top: 10px;
                            margin-bottom: 10px;
                        }
                        
                        .see-footnote {
                            font-size: 13px;
                            color: #777777;
                            vertical-align: top;
                            position: relative;
                            top: -0.25em;
                        }
                        
                        blockquote {
                            font-weight: normal;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFontBlockQuote, activity)} ;
                            margin-left: 20px;
                            margin-right: 0px;
                        }
                        
                        h1 {
                            font-size: {title1_font_size}px;
                            margin-left: 20px;
                            font-weight: 600;
                            margin-top: 15px;
                            margin-bottom: 5px;
                            color:${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h2 {
                            margin-left: {title2_font_size}px;
                            font-size: 22px;
                            font-weight: 600;
                            margin-top: 5px;
                            margin-bottom: 5px;
                            color:${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        h3 {
                            font-size: {title3_font_size}px;
                            margin-top: 2px;
                            font-weight: 600;
                            margin-bottom: 5px;
                            color:${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                            margin-left: 20px;
                        }
                        
                        table td p{
                            margin-left: 0px !important;
                        }
                        p {
                            margin-top: 5px !important;
                        }
                        .title-view{
                            margin-top: 50px;
                            margin-bottom: 30px;
                        }
                        
                        .footer {
                            /*font-family: -apple-system, "HelveticaNeue-Light", "Helvetica Neue Light", "Helvetica Neue", sans-serif-light, sans-serif;*/
                            line-height: 27px;
                            font-size: 16px;
                            text-align: center;
                            color: #2E70B1;
                        }
                        
                        b {
                            font-weight: bold;
                        }
                        
                        em {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        i {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        strong {
                            font-weight: bold;
                        }
                        
                        u { }
                        
                        body-text {
                            font-size: {body_font_size}px;
                            color: black;
                        }

                        .knowhyNumber {
                            font-size: 17px;
                            font-weight: bold;
                            text-align: center;
                            margin-top: 7;
                            flex: 2;
                        }
                        
                        table {
                            border-collapse: collapse;
                        /*    margin-left: 20px !important;*/
                        /*    margin-right: 20px !important;*/
                            border: 1px solid #555555;
                            padding: 0;
                        /*    width : 80% !important;*/
                            margin-bottom: 30px;
                        }
                        
                        th {
                            background-color: #5B9BD5;
                            color: white;
                            font-weight: bold;
                            text-align: center;
                            padding: 5px;
                            align-items: center;
                        }
                        
                        td {
                            color: #555555;
                            text-align: left;
                            padding: 5px;
                            width: auto !important;
                        }
                        
                        table.chiasmus {
                            border-collapse: collapse;
                            border: 0px solid #555555;
                            padding: 0;
                            margin: 0 auto;
                            margin-bottom: 30px;
                        }
                        
                        th.chiasmus {
                            background-color: white;
                            color: #555555;
                            font-weight: bold;
                            text-align: center;
                            padding: 2px;
                            align-items: center;
                        }
                        
                        td.chiasmus {
                            color: #555555;
                            text-align: left;
                            padding: 2px;
                        }
                        
                        .tableWrapper {
                            overflow: auto;
                        }
                        
                        .odd {
                            background-color: transparent;
                        }
                        
                        .even {
                            background-color: #DEEAF6;
                        }
                        
                        /*.container {
                         flex-direction: row;
                         }*/
                        
                        .label {
                            width: 35px;
                        }
                        
                        .ol {
                            margin-left: 10px;
                        }
                        
                        .ul {
                            margin-left: 5px;
                        }
                        
                        .footnotes {
                            margin-left: 10px;
                        }
                        
                        .footnote {
                            margin-left: 0px;
                            list-style-type: none;
                            margin-bottom: 2em;
                        }
                        
                        .footnote-label {
                            margin-left: -10px;
                        }
                        
                        .textContainer {
                            flex: 1;
                        }
                        
                        .footnoteLine {
                            border-bottom: 1px solid #777777;
                            margin-top: 10px;
                            margin-bottom: 15px;
                        }
                        
                        .html-full-content {
                            width:100%; 
                            overflow-x:hidden
                        }
                        
                        br {
                           display: block;
                           margin: 10px 0;
                           line-height:22px;
                           content: " ";
                        }

                    </style>
                </head>
                <body>
                    <div class="html-full-content">
                        ${clean(html)}
                    </div>
                </body>
            </html>"""
    }

    /**
     * Unlike the other themed builders, .title, h1, h2, h3 and body-text use the keyword black
     * rather than the theme. They keep that color under every theme, while body text and
     * blockquotes still follow ColorTextFont and ColorTextFontBlockQuote. Table cells use a fixed
     * color, as in commentary. .ol has a 100px left margin. New ul and li rules clear list margins
     * and padding with !important. Paragraphs and line breaks share one vertical margin computed
     * at build time. Line feeds are removed from the fragment before it reaches clean.
     */
    fun readingPlanContent( html: String, activity: AppCompatActivity ) : String {
        // The wrapper div uses class html-full-contents, and the style sheet matches that same
        // name. Its zero margin, full width and hidden horizontal overflow therefore apply, while
        // no html-full-content rule appears here. ul keeps only 15px of left padding and li has
        // none, so list markers sit close to the left edge. p and br share the margin built from
        // whatever AppRun.pxFromDp returns for 3, written before px. For example, if it returned
        // 9, the rule would read 9px above and below and 0 at the sides.
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: MyFont;
                            src: url("font/charter_regular.ttf")
                        }
                        body {
                            font-family: MyFont;
                            font-size: ${AppRun.calculateFontSize(17f).toInt()}px;
                            line-height : ${AppRun.calculateInterlineSize(26f).toInt()}px;
                            margin-left:0px;
                            color:${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                        }
                        
                        iframe {
                            display: none;
                        }
                        
                        img {
                            display: block;
                            margin-left: auto;
                            margin-right: auto;
                            width: 80% !important;
                            height: auto!important;
                          }

                        a {
                            color: #2E70B1;
                            text-decoration: none;
                        }
                        
                        .general-info{
                            background-color : #F1F1F3;
                            margin-bottom: 25px;
                        }
                        
                        .flex-container {
                            display: flex;
                            flex-direction: row;
                            flex-wrap: nowrap;
                            justify-content: flex-start;
                            align-content: stretch;
                            align-items: flex-start;
                        }
                        
                        .flex-item {
                            flex: 1 1 auto;
                            align-self: flex-end;
                        }
                        
                        .text-content {
                            font-family: 'Charter';
                        }
                        
                        .button-ios {
                            box-shadow: 0 0px 8px 0 rgba(0, 0, 0, 0.10), 0 0px 15px 0 rgba(0, 0, 0, 0.08);
                            border-radius: 30px;
                            padding: 7px;
                            padding-right: 10px;
                            margin-right:20px;
                            background-color: #fff;
                            height: auto;
                            flex: 0 1 auto;
                            align-self: flex-end;
                        }
                        
                        .container {
                            flex: 1;
                            background-color: white;
                        }
                        
                        .content {
                            padding-right: 30px;
                            padding-left: 30px;
                            padding-top: 20px;
                            padding-bottom: 20px;
                        }
                        
                        .subtitle {
                            font-size: {body_font_size}px;
                            margin-top: 10px;
                            margin-bottom: 10px;
                            text-align: center;
                            background-color: transparent;
                            color: #555555;
                        }
                        
                        
                        .title {
                            color: black;
                            font-size: {title1_font_size}px;
                            text-align: center;
                            background-color: transparent;
                            margin-top: 10px;
                            margin-bottom: 10px;
                        }
                        
                        .see-footnote {
                            font-size: 13px;
                            color: #777777;
                            vertical-align: top;
                            position: relative;
                            top: -0.25em;
                        }
                        
                        blockquote {
                            font-weight: normal;
                            color: ${getHexaColorFromAttr(R.attr.ColorTextFontBlockQuote, activity)} ;
                            margin-left: 20px;
                            margin-right: 0px;
                        }
                        
                        h1 {
                            font-size: {title1_font_size}px;
                            margin-left: 20px;
                            font-weight: 600;
                            margin-top: 15px;
                            margin-bottom: 5px;
                            color: black;
                        }
                        
                        h2 {
                            margin-left: {title2_font_size}px;
                            font-size: 22px;
                            font-weight: 600;
                            margin-top: 5px;
                            margin-bottom: 5px;
                            color: black;
                        }
                        
                        h3 {
                            font-size: {title3_font_size}px;
                            margin-top: 2px;
                            font-weight: 600;
                            margin-bottom: 5px;
                            color: black;
                            margin-left: 20px;
                        }
                        
                        table td p{
                            margin-left: 0px !important;
                        }
                        .title-view{
                            margin-top: 50px;
                            margin-bottom: 30px;
                        }
                        
                        .footer {
                            /*font-family: -apple-system, "HelveticaNeue-Light", "Helvetica Neue Light", "Helvetica Neue", sans-serif-light, sans-serif;*/
                            line-height: 27px;
                            font-size: 16px;
                            text-align: center;
                            color: #2E70B1;
                        }
                        
                        b {
                            font-weight: bold;
                        }
                        
                        em {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        i {
                            font-style: italic;
                            font-weight: normal;
                        }
                        
                        strong {
                            font-weight: bold;
                        }
                        
                        u { }
                        
                        body-text {
                            font-size: {body_font_size}px;
                            color: black;
                        }

                        .knowhyNumber {
                            font-size: 17px;
                            font-weight: bold;
                            text-align: center;
                            margin-top: 7;
                            flex: 2;
                        }
                        
                        table {
                            border-collapse: collapse;
                        /*    margin-left: 20px !important;*/
                        /*    margin-right: 20px !important;*/
                            border: 1px solid #555555;
                            padding: 0;
                        /*    width : 80% !important;*/
                            margin-bottom: 30px;
                        }
                        
                        th {
                            background-color: #5B9BD5;
                            color: white;
                            font-weight: bold;
                            text-align: center;
                            padding: 5px;
                            align-items: center;
                        }
                        
                        td {
                            color: #555555;
                            text-align: left;
                            padding: 5px;
                            width: auto !important;
                        }
                        
                        table.chiasmus {
                            border-collapse: collapse;
                            border: 0px solid #555555;
                            padding: 0;
                            margin: 0 auto;
                            margin-bottom: 30px;
                        }
                        
                        th.chiasmus {
                            background-color: white;
                            color: #555555;
                            font-weight: bold;
                            text-align: center;
                            padding: 2px;
                            align-items: center;
                        }
                        
                        td.chiasmus {
                            color: #555555;
                            text-align: left;
                            padding: 2px;
                        }
                        
                        .tableWrapper {
                            overflow: auto;
                        }
                        
                        .odd {
                            background-color: transparent;
                        }
                        
                        .even {
                            background-color: #DEEAF6;
                        }
                        
                        /*.container {
                         flex-direction: row;
                         }*/
                        
                        .label {
                            width: 35px;
                        }
                        
                        .ol {
                            margin-left: 100px;
                        }
                        
                        ul {
                            margin-left: 0px !important;
                            padding-left: 15px !important;
                            content: " ";
                            margin:0px !important;
                        }
                        li {
                            margin-left: 0px !important;
                            padding-left: 0px !important;
                            content: " ";
                            margin:0px !important;

                        }
                        
                        .footnotes {
                            margin-left: 10px;
                        }
                        
                        .footnote {
                            margin-left: 0px;
                            list-style-type: none;
                            margin-bottom: 2em;
                        }
                        
                        .footnote-label {
                            margin-left: -10px;
                        }
                        
                        .textContainer {
                            flex: 1;
                        }
                        
                        .footnoteLine {
                            border-bottom: 1px solid #777777;
                            margin-top: 10px;
                            margin-bottom: 15px;
                        }
                        
                        .html-full-contents {
                            width:100%; 
                            overflow-x:hidden;
                            content: " ";
                            margin:0px;

                        }
                        
                        p, br {
                           display: block;
                           margin: ${AppRun.pxFromDp(3)}px 0;
                           content: " ";
                        }

                    </style>
                </head>
                <body>
                    <div class="html-full-contents">
                        ${clean(html.replace("\n", ""))}
                    </div>
                </body>
            </html>"""
    }

    /**
     * Resolves a theme attribute of the given activity to a CSS color string of the form #RRGGBB.
     * The builders interpolate it straight into their style sheets, and it is public, so other
     * callers can use the same conversion. The attribute id should name an attribute defined for
     * the activity's theme, and only the data field of the resolved TypedValue reaches the output.
     * Any exception during resolution or formatting is swallowed and #000000 is returned, so a
     * caller never sees a failure, only that fallback color.
     */
    fun getHexaColorFromAttr( colorResource: Int, activity: AppCompatActivity ): String {
        // The try covers the whole lookup, so an exception from the theme or from String.format
        // cannot escape into the template being built. The empty catch discards it, and execution
        // falls through to the final return with the fallback color. Without this, one failed
        // lookup would abort the whole page string rather than only darkening the single rule that
        // asked for it.
        try
        {
            // A fresh TypedValue receives each result. It is local to this call, so separate or
            // nested calls never share it, and one lookup's data cannot leak into another's.
            val value = TypedValue()
            // resolveAttribute with resolveRefs set to true follows references. An attribute that
            // points to a plain color resource therefore ends with the final color value in
            // value.data rather than a resource id. The next line formats value.data as it stands
            // after this call.
            activity.theme.resolveAttribute( colorResource, value, true )
            // Masking with 0xFFFFFF keeps the low 24 bits, which hold the red, green and blue
            // bytes of the packed ARGB int, and drops the alpha byte. The %06X pattern prints them
            // as six upper-case hex digits padded with leading zeros. Worked example: data
            // 0xFF1A2B3C gives 0x1A2B3C and the string #1A2B3C. Data 0x80000F0F gives 0x000F0F and
            // the string #000F0F, so the colour keeps its channels but loses its half
            // transparency.
            return String.format("#%06X", (0xFFFFFF and value.data))
        }catch (e: Exception ){ }
        //default color
        return "#000000"
    }

    /**
     * Builds the credits page with two faces. The sf_pro_display_bold file, named SFDisplay, is
     * used for h1, and the Charter file, named Charter, is used for paragraphs. Heading size
     * scales from 22 and paragraph size from 16 through AppRun.calculateFontSize. Their line
     * heights stay fixed at 24px and 22px and do not scale with them. Both h1 and p take
     * ColorTextFont from the theme. The body gets a 32px top margin and no wrapper div, and images
     * are centred at 80% width as in the other builders.
     */
    fun aboutCredits( html: String, activity: AppCompatActivity ) : String {
        // The h1 and p colors are resolved separately, each by its own getHexaColorFromAttr call
        // on ColorTextFont. p.gray1 overrides the p color with a fixed color, because the class
        // selector is more specific than p alone. hr is redrawn as a 1px top border with all other
        // borders cleared, and its 1em vertical margin follows the hr's own font size. Worked
        // example: if calculateFontSize(22f) returned 26.4, the h1 would be 26px tall text on a
        // 24px line height.
        return """ 
            <html>
                <head>
                    <style type="text/css">
                        @font-face {
                            font-family: SFDisplay;
                            src: url("font/sf_pro_display_bold.otf")
                        }
                        @font-face {
                            font-family: Charter;
                            src: url("font/charter_regular.ttf")
                        }

                        body {
                          margin-top: 32px;
                        }
                        h1 {
                          color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                          font-family: SFDisplay;
                          font-weight: bold;
                          font-size: ${AppRun.calculateFontSize(22f).toInt()}px;
                          letter-spacing: 0px;
                          line-height: 24px;
                          padding: 0px;
                          margin: 0px;
                          padding-bottom: 4px;
                        }
                        p {
                          color: ${getHexaColorFromAttr(R.attr.ColorTextFont, activity)};
                          font-family: Charter;
                          font-size: ${AppRun.calculateFontSize(16f).toInt()}px;
                          font-weight: normal;
                          font-style: normal;
                          letter-spacing: 0px;
                          line-height: 22px;
                          margin-bottom: 30px;
                          margin-top: 0px;
                        }
                        img {
                          display: block;
                          margin-left: auto;
                          margin-right: auto;
                          width: 80% !important;
                          height: auto!important;
                        }
                        
                        p.gray1 {
                          color: #999;
                        }
                        
                        .footer {
                            color: #AAAAAA;
                        }
                        hr { 
                            display: block; height: 1px;
                            border: 0; border-top: 1px solid #EFEFF4;
                            margin: 1em 0; padding: 0; 
                        }

                    </style>
                </head>
                <body>
                    ${clean(html)}
                </body>
            </html>"""
    }
}
