/*
 * The Daltalia API documentation: lists the classes of the JS API (Docs.data.classes) and of the Java
 * API (Docs.data.java), and shows the generated page of a class when it is chosen (#!/api/<class> or
 * #!/java/<class>, optionally followed by -<member>). The class pages are JSONP scripts calling
 * Ext.data.JsonP.<class>(page).
 */
var Docs = window.Docs || { data: { search: [] } };
var Ext = { data: { JsonP: new Proxy({}, { get: function () { return function (page) { Docs.showPage(page); }; } }) } };

Docs.route = function ()
{
    var route = /^#!\/(api|java)\/([^-]+)(?:-(.*))?$/.exec(location.hash);
    if (route)
    {
        Docs.member = route[3] || null;
        var script = document.createElement('script');
        script.src = (route[1] === 'api' ? 'output/' : 'outputjava/') + route[2] + '.js';
        document.head.appendChild(script);
    }
};

Docs.showPage = function (page)
{
    document.title = page.name;
    document.getElementById('page').innerHTML = '<h1>' + page.name + '</h1>' + page.html;
    var member = Docs.member && document.getElementById(Docs.member);
    if (member)
    {
        member.scrollIntoView();
    }
};

Docs.list = function ()
{
    var html = '';
    [['api', Docs.data.classes || [], 'JavaScript'], ['java', Docs.data.java || [], 'Java']].forEach(function (group)
    {
        if (group[1].length)
        {
            html += '<h2>' + group[2] + '</h2><ul>';
            group[1].map(function (c) { return c.name; }).sort().forEach(function (name)
            {
                html += '<li><a href="#!/' + group[0] + '/' + name + '">' + name + '</a></li>';
            });
            html += '</ul>';
        }
    });
    document.getElementById('list').innerHTML = html;
};

window.addEventListener('hashchange', Docs.route);
window.addEventListener('load', function ()
{
    Docs.list();
    Docs.route();
});
