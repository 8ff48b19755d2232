// The regex server: runs JavaScript regexes for util.RegexExecutor and util.ReplaceExecutor.
//   node regexServerSocket.js [port]      (port 2023 by default, on 127.0.0.1)
// Each connection carries many requests in turn: one JSON object, answered with the result
// and the end marker, before the client writes the next one.
//   {"query": "regex", regex, text, flag}
//       new RegExp(regex, flag).exec(text): null, or the match and its groups joined by the
//       delimiter (an unmatched group as undefined); with the flag d, "start,end" of each
//   {"query": "replace", regex, replacement, text, flag, openSymbol, closeSymbol}
//       text.replace(new RegExp(regex, flag), …) with each replaced part written as
//       openSymbol + the expanded replacement + closeSymbol
// A regex that JavaScript rejects, or a request that is not valid JSON, is answered null.
'use strict';

const net = require('net');

const port = Number(process.argv[2] || 2023);
const endSymbol = '#NaRi$';
const delimiter = '@IrAn#';

function show(value) {
    return value === undefined ? 'undefined' : value;
}

function execRegex(request) {
    const match = new RegExp(request.regex, request.flag).exec(request.text);
    if (match === null) {
        return 'null';
    }
    if (match.indices) {
        return match.indices.map((range) => (range === undefined ? 'undefined' : range[0] + ',' + range[1])).join(delimiter);
    }
    return Array.from(match, show).join(delimiter);
}

// The replacement expanded the way String.prototype.replace expands it
function expand(replacement, match, captures, position, text, groups) {
    let result = '';
    for (let i = 0; i < replacement.length; i++) {
        const next = replacement[i + 1];
        if (replacement[i] !== '$' || next === undefined) {
            result += replacement[i];
        } else if (next === '$') {
            result += '$';
            i++;
        } else if (next === '&') {
            result += match;
            i++;
        } else if (next === '`') {
            result += text.slice(0, position);
            i++;
        } else if (next === '\'') {
            result += text.slice(position + match.length);
            i++;
        } else if (next >= '0' && next <= '9') {
            // two digits where they name a group, else one
            const two = replacement.slice(i + 1, i + 3);
            const length = /^[0-9]{2}$/.test(two) && Number(two) >= 1 && Number(two) <= captures.length ? 2 : 1;
            const index = Number(replacement.slice(i + 1, i + 1 + length));
            if (index < 1 || index > captures.length) {
                result += '$';
            } else {
                result += captures[index - 1] === undefined ? '' : captures[index - 1];
                i += length;
            }
        } else if (next === '<' && groups !== undefined && replacement.indexOf('>', i + 2) !== -1) {
            const end = replacement.indexOf('>', i + 2);
            const value = groups[replacement.slice(i + 2, end)];
            result += value === undefined ? '' : value;
            i = end;
        } else {
            result += '$';
        }
    }
    return result;
}

function replace(request) {
    const regex = new RegExp(request.regex, request.flag);
    return request.text.replace(regex, (...args) => {
        const groups = typeof args[args.length - 1] === 'object' ? args.pop() : undefined;
        const text = args.pop();
        const position = args.pop();
        const match = args.shift();
        return request.openSymbol + expand(request.replacement, match, args, position, text, groups) + request.closeSymbol;
    });
}

function answer(body) {
    try {
        const request = JSON.parse(body);
        if (request.query === 'regex') {
            return execRegex(request);
        }
        if (request.query === 'replace') {
            return replace(request);
        }
    } catch (e) {
        // a regex that JavaScript rejects, or a request that is not valid JSON
    }
    return 'null';
}

// The length of the first whole JSON object in the buffer, or -1 while it is incomplete
function objectLength(buffer) {
    let depth = 0;
    let inString = false;
    for (let i = 0; i < buffer.length; i++) {
        const c = buffer[i];
        if (inString) {
            if (c === '\\') {
                i++;
            } else if (c === '"') {
                inString = false;
            }
        } else if (c === '"') {
            inString = true;
        } else if (c === '{') {
            depth++;
        } else if (c === '}' && --depth <= 0) {
            return i + 1;
        }
    }
    return -1;
}

const server = net.createServer((socket) => {
    socket.setEncoding('utf8');
    let buffer = '';
    socket.on('data', (data) => {
        buffer += data;
        let length;
        while ((length = objectLength(buffer)) !== -1) {
            socket.write(answer(buffer.slice(0, length)) + endSymbol);
            buffer = buffer.slice(length);
        }
    });
    socket.on('error', () => {});
});

server.listen(port, '127.0.0.1', () => {
    console.log('regex server listening on 127.0.0.1:' + port);
});
