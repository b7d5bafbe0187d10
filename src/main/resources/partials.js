// Client side of the partials pages: clicks post to the page, answers and events are swapped in by id.
(function () {
    function swap(html) {
        var template = document.createElement("template");
        template.innerHTML = html;
        Array.from(template.content.children).forEach(function (element) {
            var old = element.id && document.getElementById(element.id);
            if (old) {
                old.replaceWith(element);
            }
        });
    }

    document.addEventListener("click", function (event) {
        var target = event.target.closest("[data-click]");
        if (!target) {
            return;
        }
        event.preventDefault();
        var body = new URLSearchParams(target.getAttribute("data-click"));
        body.append("page-data", document.getElementById("page-data").value);
        fetch(location.pathname, { method: "POST", body: body })
            .then(function (response) { return response.text(); })
            .then(swap);
    });

    var events = new EventSource("/events?path=" + encodeURIComponent(location.pathname));
    events.onmessage = function (event) {
        swap(event.data);
    };
})();
